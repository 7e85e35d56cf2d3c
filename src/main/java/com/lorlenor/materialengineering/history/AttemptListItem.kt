/*
 * Renders one quiz attempt from the history list as a rounded, clickable card whose colours follow
 * the system dark or light theme. A header row shows when the attempt was made, as relative time.
 * Below it come the topic title, the accuracy percentage, a segmented bar of correct, skipped and
 * wrong answers, and a row with the time taken as mm:ss. Tapping the card starts
 * AttemptDetailActivity with the whole Attempt passed as an intent extra. Null fields on Attempt
 * fall back to zero, an empty string or the current date, so a partly filled attempt still
 * renders.
 */
package com.lorlenor.materialengineering.history

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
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
import kotlin.math.max

@Composable
fun AttemptListItem(
    attempt: Attempt,
    onAttemptClick: () -> Unit
){
    val isDarkTheme = isSystemInDarkTheme()
    val context = LocalContext.current
    // A null createdAt falls back to the current Date, so such an attempt reads as made just now.
    val relativeTime = DateTimeUtils.getRelativeTime(context, attempt.createdAt ?: Date())

    // Keyed on timeTaken, so the mm:ss string is rebuilt only when that value changes, not on
    // every recomposition.
    val formattedTime = remember(attempt.timeTaken) {
        derivedStateOf {
            // timeTaken is treated as milliseconds, with null or negative values clamped to 0
            // ("00:00"). For example, 125000 gives 125 seconds, so 2 minutes and 5 seconds, shown
            // as "02:05". Minutes are not capped: 6000000 shows as "100:00".
            val safeTimeTaken = max(0, attempt.timeTaken ?: 0)
            val minutes = (safeTimeTaken / 1000) / 60
            val seconds = (safeTimeTaken / 1000) % 60
            "%02d:%02d".format(minutes, seconds)
        }
    }

    // The outer card's clickable modifier opens the detail screen, and the rounded clip comes
    // before background and clickable so both the fill and the ripple keep the 15.dp corners.
    Column(
        modifier = Modifier
            .padding(vertical = 8.dp, horizontal = 0.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(if(isSystemInDarkTheme())R.color.list_item_color_dark else R.color.list_item_color_light))
            .clickable {
                // Uses the composition's LocalContext to build and start the intent.
                val intent = Intent(context, AttemptDetailActivity::class.java)
                // The Attempt object itself travels under the key "selectedAttempt", so Attempt
                // has to be a type putExtra accepts, such as Parcelable or Serializable, and the
                // receiving screen must read the same key.
                intent.putExtra("selectedAttempt", attempt)
                context.startActivity(intent)
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){

        Column(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(R.string.attempted_on),
                    color = colorResource(if(isSystemInDarkTheme()) R.color.white else R.color.black),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )

                // The weighted Spacer takes the leftover width, pushing the relative time to the
                // far end of the row.
                Spacer(modifier = Modifier.weight(1f))

                Text(
                    text = relativeTime,
                    color = colorResource(if(isSystemInDarkTheme()) R.color.white else R.color.black),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                )
            }

            HorizontalDivider(
                thickness = 0.7.dp,
                modifier = Modifier.padding(vertical = 5.dp),
                color = colorResource(if(isDarkTheme) R.color.gray_color_light else R.color.gray_color_dark),
            )

            // A null topic title shows as an empty line rather than failing.
            Text(
                text = attempt.topicTitle ?: "",
                color = colorResource(if(isSystemInDarkTheme()) R.color.white else R.color.black),
                fontSize = 15.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
            )

            // The percentage is printed exactly as stored. Its colour comes from getAccuracyColor,
            // which maps accuracy and theme to a colour resource.
            Text(
                text = "${attempt.accuraccy}%",
                color = colorResource(getAccuracyColor(attempt.accuraccy,isDarkTheme)),
                fontSize = 18.sp,
                modifier = Modifier.padding(vertical = 2.dp, horizontal = 0.dp),
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_bold))
            )

            // Bar split into correct, skipped and wrong parts, each sized by its count
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ){

                // Null counts become 0, which also drops that segment from the bar below.
                val correctAnswers = attempt.correct_answers ?: 0
                val skippedAnswers = attempt.skipped_answers ?: 0
                val wrongAnswers = attempt.wrong_answers ?: 0

                // Each segment's width is its count over the sum of the counts drawn. For example,
                // 6 correct, 1 skipped and 3 wrong give 60%, 10% and 30%. Zero counts are skipped
                // because Modifier.weight rejects a weight that is not greater than zero.
                if (correctAnswers > 0) {
                    HorizontalDivider(
                        thickness = 5.dp,
                        modifier = Modifier
                            .padding(vertical = 5.dp)
                            .weight(correctAnswers.toFloat())
                            .height(4.dp),
                        color = colorResource(R.color.app_green_color),
                    )
                }

                if (skippedAnswers > 0) {
                    HorizontalDivider(
                        thickness = 5.dp,
                        modifier = Modifier
                            .padding(vertical = 5.dp)
                            .weight(skippedAnswers.toFloat())
                            .height(4.dp),
                        color = colorResource(if(isDarkTheme) R.color.app_yellow_color_dark else R.color.app_yellow_color_light)
                    )
                }

                // If all three counts are 0, the Row has no children and no bar appears.
                if (wrongAnswers > 0) {
                    HorizontalDivider(
                        thickness = 5.dp,
                        modifier = Modifier
                            .padding(vertical = 5.dp)
                            .weight(wrongAnswers.toFloat())
                            .height(4.dp),
                        color = colorResource(R.color.app_red_color)
                    )
                }
            }

            // The time row repeats the card's background colour, so it blends into the card.
            Row(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colorResource(if(isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(R.string.time_taken_with_colon),
                    color = colorResource(if(isSystemInDarkTheme()) R.color.white else R.color.black),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )

                Spacer(modifier = Modifier.weight(1f))

                // The text uses the clamped copy of timeTaken, while the colour helper gets the
                // raw value with only null mapped to 0.
                Text(
                    text = formattedTime.value,
                    color = colorResource(getQuizTimeIndicationColor(attempt.timeTaken ?: 0,isDarkTheme)),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                )
            }
        }
    }
}
