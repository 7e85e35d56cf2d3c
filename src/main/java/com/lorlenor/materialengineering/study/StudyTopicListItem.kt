/*
 * Renders one study topic as a rounded, tappable card row in Jetpack Compose. The wide left column
 * shows the topic title above a bordered star badge. The narrow right column shows either a dots
 * loader or a chevron, depending on whether the caller's map flags this topic id. Colours come
 * from light or dark resources picked by the system theme, and a tap anywhere on the card calls
 * the supplied callback.
 */
package com.lorlenor.materialengineering.study

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.DotsProgressIndicator
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.Topic
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

/**
 * The composable keeps no link to the caller's data. It reads the topic title and id, looks the id
 * up in debitingCoinsMap, and passes every tap on the row to onTopicClick.
 */
@Composable
fun StudyTopicListItem(topic: Topic,debitingCoinsMap: Map<String, Boolean>,onTopicClick: () -> Unit){
    // Check Dark Mode
    val inSystemDarkTheme = isSystemInDarkTheme()
    // These three holders are wrapped in remember, so they survive recomposition and start at
    // zero, null and 0.0. Nothing shown in this function writes to them or reads them.
    val attemptsSolved = remember { mutableStateOf(0) }
    val lastAttempt = remember { mutableStateOf<Attempt?>(null) }
    val progressPercent = remember { mutableStateOf(0.0) }

    // The current user is nullable, so userId is null when nobody is signed in.
    val currentUser = Firebase.auth.currentUser
    val userId = currentUser?.uid

    // Padding comes first, so the vertical gap sits outside the coloured card. The clip comes
    // before the background and clickable, so both the fill and the touch ripple are cut to the
    // 15dp rounded corners.
    Row(
        modifier = Modifier
            .padding(vertical = 8.dp, horizontal = 0.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(id = if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light))
            .clickable { onTopicClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // The weights 9f and 1f split the row's width, giving about nine tenths to this text
        // column and one tenth to the trailing indicator column.
        Column(
            Modifier.padding(horizontal = 10.dp, vertical = 4.dp).weight(9f),
            Arrangement.Top,
            Alignment.Start
        ) {

            Text(
                text = topic.title,
                color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black),
                fontSize = 15.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
            )


            Row(
                modifier = Modifier.padding(vertical = 5.dp, horizontal = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The border is drawn with a 12dp rounded shape but the content is not clipped, so
                // only the outline is rounded.
                Row(
                    Modifier.border(
                        BorderStroke(
                            width = 1.dp,
                            color = colorResource(id = if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light)
                        ),
                        shape = RoundedCornerShape(12.dp)
                    ),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ){
                    // The small start padding sits inside the 18dp size, which slightly shrinks
                    // the drawn star.
                    Image(
                        painter = painterResource(id = R.drawable.star),
                        contentDescription = "Search Icon",
                        modifier = Modifier
                            .size(18.dp)
                            .padding(start = 2.dp)
                    )



                    // The text is the fixed string "25" and does not depend on the topic.
                    Text(
                        text = "25",
                        modifier = Modifier.padding(start = 5.dp, end = 8.dp),
                        color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold)),
                        textAlign = TextAlign.End,
                    )
                }

            }


        }

        // This column gets its width only from the 1f weight, so the loader and the 24dp chevron
        // must fit in that share.
        Column(
            Modifier.weight(1f),
            Arrangement.Center,
            Alignment.Start
        ) {
            // The loader shows only when the map holds exactly true for this topic id; a missing
            // id or false falls back to the chevron. Reading a plain Map does not trigger
            // recomposition, so the caller must recompose this item for a change to appear.
            if(debitingCoinsMap[topic.id] == true) {
                // This log line runs on every composition that takes the loader branch, not once
                // per change.
                Log.e("hmm", "Yeah")
                // The colour uses the theme value read once at the top. It matches the direct
                // isSystemInDarkTheme calls used elsewhere in this function.
                DotsProgressIndicator(
                    color = colorResource(id = if (inSystemDarkTheme) R.color.app_yellow_color_dark else R.color.app_yellow_color_light),
                    dotRadius = 2f,
                    orbitRadius = 10f
                )
            }else {
                // The end padding of 0dp has no effect, so the chevron fills its full 24dp box.
                Icon(
                    painter = painterResource(id = R.drawable.round_chevron_right_24),
                    contentDescription = "Search Icon",
                    modifier = Modifier
                        .size(24.dp)
                        .padding(end = 0.dp),
                    tint = colorResource(id = if(isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light)
                )
            }
        }
    }
}
