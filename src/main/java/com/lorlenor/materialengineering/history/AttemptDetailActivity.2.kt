package com.lorlenor.materialengineering.history

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.DateTimeUtils
import com.lorlenor.materialengineering.models.getAccuracyColor
import com.lorlenor.materialengineering.models.getQuizTimeIndicationColor
import java.util.Date

@Composable
fun AttemptItem(
    attempt: Attempt,
    modifier: Modifier = Modifier
){

    val isDarkTheme = isSystemInDarkTheme()
    val context = LocalContext.current
    // A missing createdAt falls back to the current moment, so the relative label then describes
    // "now" instead of hiding the row.
    val relativeTime = DateTimeUtils.getRelativeTime(context, attempt.createdAt?: Date())
    // Keyed on timeTaken, so the mm:ss string is rebuilt only when that value changes. For
    // example, 125000 ms becomes 125 s, which shows as "02:05". A null or negative value shows
    // "00:00". Minutes are not wrapped into hours, so 3700000 ms shows as "61:40".
    val formattedTime = remember(attempt.timeTaken) {
        derivedStateOf {
            // timeTaken is in milliseconds
            val totalSeconds = (attempt.timeTaken ?: 0L).coerceAtLeast(0L) / 1000
            // Integer division of Long values drops the leftover seconds. seconds is always in
            // 0..59, and minutes has no upper bound.
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            "%02d:%02d".format( minutes, seconds)
        }
    }

    // The padding comes before clip and background, so it acts as an outer margin between list
    // items. The rounded card background starts inside that padding.
    Column (
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(
                colorResource(
                    if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
                )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){
        Column (
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ){
                Text(
                    stringResource(R.string.attempted_on),
                    color = colorResource(
                        if (isSystemInDarkTheme()) R.color.white else R.color.black
                    ),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )
                // The weighted spacer takes all the free width, which pushes the relative time to
                // the end of the row.
                Spacer(Modifier.weight(1f))
                Text(
                    relativeTime,
                    color = colorResource(
                        if (isSystemInDarkTheme()) R.color.white else R.color.black
                    ),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                )
            }

            // This divider uses the isDarkTheme value read once at the top of the function. Other
            // places call isSystemInDarkTheme() again, but both read the same configuration.
            HorizontalDivider(
                modifier = Modifier
                    .padding(horizontal = 0.dp, vertical = 5.dp),
                thickness = 0.7.dp,
                color = colorResource(
                    if(isDarkTheme) R.color.gray_color_light else R.color.gray_color_dark
                )
            )

            // A null topic title shows an empty line, so the space for the title is still kept.
            Text(
                attempt.topicTitle?: "",
                color = colorResource(
                    if (isSystemInDarkTheme()) R.color.white else R.color.black
                ),
                fontSize = 15.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
            )

            // accuraccy is placed into the text as it is with "%" appended. A null value would
            // print as "null%". The same value picks the colour through getAccuracyColor.
            Text(
                text = "${attempt.accuraccy}%",
                modifier = Modifier
                    .padding(horizontal = 0.dp, vertical = 2.dp),
                color = colorResource(
                    getAccuracyColor(attempt.accuraccy, isDarkTheme)
                ),
                fontSize = 18.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
            )

            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ){
                // Each of the three segments below is drawn only when its count is above zero,
                // because Compose rejects a weight of zero or less, so an empty category must be
                // left out rather than given weight 0. The 1f fallback is never reached, since a
                // null count already fails the guard.
                if (attempt.correct_answers?:0 > 0){
                    // The segments share the row width in proportion to their counts. For example,
                    // 6 correct, 1 skipped and 3 wrong give 60%, 10% and 30% of the row. When all
                    // three counts are zero or null, the row stays empty and no bar is drawn.
                    HorizontalDivider(
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 5.dp)
                            .weight(
                                weight = attempt.correct_answers?.toFloat() ?: 1f
                            )
                            .height(4.dp),
                        thickness = 5.dp,
                        color = colorResource(R.color.app_green_color)
                    )
                }
                if (attempt.skipped_answers?:0 > 0){
                    HorizontalDivider(
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 5.dp)
                            .weight(
                                weight = attempt.skipped_answers?.toFloat() ?: 1f
                            )
                            .height(4.dp),
                        thickness = 5.dp,
                        color = colorResource(
                            if(isDarkTheme) R.color.app_yellow_color_dark else R.color.app_yellow_color_light
                        )
                    )
                }
                if (attempt.wrong_answers?:0 > 0){
                    HorizontalDivider(
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 5.dp)
                            .weight(
                                weight = attempt.wrong_answers?.toFloat() ?: 1f
                            )
                            .height(4.dp),
                        thickness = 5.dp,
                        color = colorResource(R.color.app_red_color)
                    )
                }
            }

            Row (
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        colorResource(
                            if (isSystemInDarkTheme()) R.color.primary_bg_color_dark else R.color.primary_bg_color_light
                        )
                    )
                    .heightIn(
                        min = 35.dp,
                        max = 40.dp
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ){
                Icon(
                    painterResource(R.drawable.round_access_time_24),
                    contentDescription = "time icon",
                    modifier = Modifier
                        .size(20.dp)
                        .padding(start = 5.dp),
                    tint = colorResource(
                        if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light
                    )
                )
                Text(
                    stringResource(R.string.time_taken_with_colon),
                    modifier = Modifier
                        .padding(horizontal = 4.dp, vertical = 0.dp),
                    color = colorResource(
                        if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light
                    ),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )
                // This spacer pushes the formatted duration to the trailing edge of the time pill.
                Spacer(Modifier.weight(1f))
                // The colour is picked from the raw millisecond value, not the formatted string. A
                // null timeTaken is passed as 0L, the same value used for the "00:00" text.
                Text(
                    formattedTime.value,
                    modifier = Modifier
                        .padding(horizontal = 5.dp, vertical = 0.dp),
                    color = colorResource(
                        getQuizTimeIndicationColor(attempt.timeTaken?:0L, isDarkTheme)
                    ),
                    fontSize = 13.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
                )
            }
        }
    }
}
