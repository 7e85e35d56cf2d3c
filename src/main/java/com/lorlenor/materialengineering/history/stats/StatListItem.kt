/*
 * Renders one history statistic as a rounded, tappable card showing the topic title, total time,
 * attempt count and a circular accuracy gauge. The attempt count is not in the Stat object, so a
 * coroutine fetches it off the main thread and a dots indicator stands in until it arrives. Total
 * time is formatted from the stat's stored value into minutes and seconds. Tapping the card opens
 * StatDetailActivity with the stat's topic, or shows a toast when there is no topic.
 */
package com.lorlenor.materialengineering.history.stats

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.DotsProgressIndicator
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.composables.getAttemptsForTopic
import com.lorlenor.materialengineering.models.DateTimeUtils
import com.lorlenor.materialengineering.models.Stat
import com.lorlenor.materialengineering.models.getAccuracyChange
import com.lorlenor.materialengineering.models.getAccuracyColor
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Recomposes from the given Stat alone; the only local state is the loaded attempt count and its
 * loading flag, both held across recompositions by remember.
 */
@Composable
fun StatListItem(stat: Stat) {
    val isDarkTheme = isSystemInDarkTheme()
    // Starts at 0 and is replaced once getAttemptsForTopic returns; isLoading keeps this
    // placeholder from being shown.
    var totalAttempts by remember { mutableStateOf(0) }
    val context = LocalContext.current
    // A missing createdAt falls back to the current time, so the relative label reads as now
    // rather than failing.
    val lastUpdated = DateTimeUtils.getRelativeTime(context, stat.createdAt ?: Date())
    // With no signed-in user the uid falls back to an empty string, and the attempt lookup below
    // still runs with it.
    val uid = Firebase.auth.currentUser?.uid ?: ""
    var isLoading by remember { mutableStateOf(true) }
    // Keyed on stat.id, so the fetch reruns only when the card is bound to a different stat, and
    // it is cancelled if the card leaves composition.
    LaunchedEffect(stat.id) {
        isLoading = true
        // The lookup runs on the IO dispatcher so a blocking query does not stall the UI thread;
        // the assignment happens inside it, and isLoading is cleared only after it finishes.
        withContext(Dispatchers.IO) {
            // A null topicId falls back to a fixed literal id rather than skipping the query.
            totalAttempts = getAttemptsForTopic(uid, stat.topicId ?: "re")
        }
        isLoading = false
    }
    // Keyed on totalTime so the formatted string is rebuilt only when that value changes.
    val totalTimeDisplay by remember(stat.totalTime) {
        derivedStateOf {
            // The stored value is treated as milliseconds; negatives are clamped to 0. For
            // example, 125000 gives 125 seconds, then 2 minutes and 5 remaining seconds, printed
            // as "02:05"; past 99 minutes the minutes field simply grows wider.
            val seconds = (stat.totalTime?.coerceAtLeast(0L) ?: 0) / 1000 // Using total time from the Stat object, default to 0 if not present
            val minutes = seconds / 60
            val remainingSeconds = seconds % 60
            "%02d:%02d".format(minutes, remainingSeconds)
        }
    }

    Column(
        modifier = Modifier
            .padding(vertical = 8.dp, horizontal = 0.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(
                color = colorResource(id = if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light)
            )
            .clickable {
                // The detail screen is driven by the topic object, so a stat without one cannot
                // open it.
                if (stat.statTopic != null) {
                    val intent = Intent(context, StatDetailActivity::class.java)
                    // Open the stat details for the selected topic
                    intent.putExtra("selectedTopic", stat.statTopic)
                    context.startActivity(intent)
                } else {
                    Toast.makeText(context, "Topic is null", Toast.LENGTH_SHORT).show()
                }
            }
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weights 2 and 1 give this text column two thirds of the row and the gauge column
                // one third.
                Column(
                    Modifier
                        .weight(2f),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        text = stat.statTopic?.title ?: "",
                        color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black),
                        fontSize = 15.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                    )
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            text = "Total Time: ",
                            color = colorResource(id = if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light),
                            fontSize = 12.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                        )
                        Text(
                            text = totalTimeDisplay.toString(),
                            color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black),
                            fontSize = 12.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        )
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            text = "Total Attempt: ",
                            color = colorResource(id = if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light),
                            fontSize = 12.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                        )
                        // While the fetch is in flight the count is replaced by animated dots, so
                        // a stale 0 is never shown.
                        if (isLoading) {
                            DotsProgressIndicator(
                                color = colorResource(id = if (isDarkTheme) R.color.app_yellow_color_dark else R.color.app_yellow_color_light),
                                dotRadius = 2f,
                                orbitRadius = 10f
                            )
                        } else {
                            Text(
                                text = totalAttempts.toString(),
                                color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black),
                                fontSize = 12.sp,
                                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                            )
                        }
                    }
                }
                Column(
                    Modifier
                        .weight(1f)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.End,
                ) {
                    // A null accuracy is shown as 0, and the same fallback picks the progress
                    // colour, so the ring and its colour always agree.
                    CircularStatsProgressIndicator(
                        percentage = stat.currentAverageAccuracy ?: 0,
                        change = getAccuracyChange(stat),
                        radius = 40.dp,
                        fontSize = 20.sp,
                        strokeWidth = 10.dp,
                        trackColor = colorResource(id = if (isSystemInDarkTheme()) R.color.item_selected_color_dark else R.color.linear_progress_track_color_light),
                        progressColor = colorResource(id = getAccuracyColor(stat.currentAverageAccuracy ?: 0, isDarkTheme))
                    )
                }
            }
        }
    }
}
