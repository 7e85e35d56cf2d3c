/*
 * Shows the end-of-quiz summary for one attempt and offers the follow-up actions: review answers
 * for coins, share the score, leave, or retry. One composable reads the Attempt for accuracy, time
 * taken and answer counts, and reads the question list for a colored per-question track and the
 * optional answer review. It also reads the signed-in user's coin balance from UserManager.
 * Remembered local state ties the parts together. Two dialog flags chain the coin-offer dialog
 * into the coins-awarded dialog, and two MutableState holders passed to debitCoinsAndReviewAnswers
 * control the paid review. The screen never navigates by itself; it reports screen changes and
 * quitting upward through its two callback parameters.
 */
package com.lorlenor.pow

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.CircularQuizProgressIndicator
import com.lorlenor.materialengineering.DotsProgressIndicator
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.composables.QuestionAttemptListItem
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.CoinsAwardDialog
import com.lorlenor.materialengineering.models.CoinsAwardedDialog
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.models.debitCoinsAndReviewAnswers
import com.lorlenor.materialengineering.models.getAccuracyColor
import com.lorlenor.materialengineering.models.getAnswerIndicatorColor
import com.lorlenor.materialengineering.models.getCoinsColor
import com.lorlenor.materialengineering.models.getQuizTimeIndicationColor
import com.lorlenor.materialengineering.models.getRandomCoinsInteger
import com.lorlenor.materialengineering.models.getScoreText

/**
 * Builds the whole result screen from the finished attempt. question_attempts drives both the
 * colored track and the review list, in list order, with positions shown 1-based.
 * currentScreenValueChanged is only ever called with "quiz_loading", from the retry button.
 * quitQuizValueChanged is only ever called with true, from both the history button and the quit
 * button. selectedTopic supplies only its title, which is used in the header and in the shared
 * message.
 */
@Composable
fun QuizResultScreen(
    currentScreenValueChanged: (String) -> Unit, selectedTopic: Topic,
    question_attempts: List<QuestionAttempt>,
    attempt: Attempt,
    quitQuizValueChanged: (Boolean) -> Unit
) {
    // The context is used in three ways: for the package name in the share link, to start the
    // share chooser, and as an argument to debitCoinsAndReviewAnswers.
    val context = LocalContext.current
    // This scope is tied to this composition and is cancelled when the screen leaves it, so any
    // work started on it through debitCoinsAndReviewAnswers does not outlive the screen.
    val coroutineScope = rememberCoroutineScope()
    // The theme is read once per composition, and every light/dark resource choice below branches
    // on this one value. A theme change therefore recomposes the screen with the matching
    // resources.
    val isSystemInDarkMode = isSystemInDarkTheme()
    // The scroll position is remembered across recompositions, so the upper area does not jump
    // back to the top when the review list is revealed further down.
    val scrollState = rememberScrollState()

    /* Showing quiz answers */
    val showAnswers = remember { mutableStateOf(false) }
    // These two flags are kept as MutableState objects rather than delegated with `by`, because
    // the objects themselves are passed to debitCoinsAndReviewAnswers, which can then change them.
    // Reads here go through .value. While isProcessingAnswerReview is true, the review button is
    // disabled and shows the dots indicator.
    val isProcessingAnswerReview = remember { mutableStateOf(false) }

    /* Coins Processing */
    var showCoinsRunningOutDialog by remember { mutableStateOf(false) }
    // When true, the coins-awarded dialog is composed. It is set only from the rewarded-ad
    // callback of the first dialog and cleared by either of that dialog's own callbacks.
    var coinsAwarded by remember { mutableStateOf(false) }
    // The random amount is drawn once, when this screen first enters composition, and the same
    // value is shown in both dialogs. Once a claim sets it to 0, later dialogs show 0 until the
    // screen leaves composition and is built again.
    var starCoinsValue by remember { mutableIntStateOf(getRandomCoinsInteger()) }
    var coinsTransacted by remember { mutableStateOf(false) }
    // These hold string resource ids, not text. They start at 0, but both click paths that raise
    // showCoinsRunningOutDialog assign real ids first, so the dialog never receives 0.
    var coinAwardTitle by remember { mutableIntStateOf(0) }
    var coinAwardMessage by remember { mutableIntStateOf(0) }

    // Both branches here, and in the red color below, name the same resource. Only the skipped
    // color actually changes with the theme.
    val correctAnswerIndicatorColor = colorResource(
        when {
            isSystemInDarkMode -> R.color.app_green_color
            else -> R.color.app_green_color
        }
    )
    // The yellow used for skipped answers is the only indicator color with separate light and dark
    // resources.
    val skippedAnswerIndicatorColor = colorResource(
        when {
            isSystemInDarkMode -> R.color.app_yellow_color_dark
            else -> R.color.app_yellow_color_light
        }
    )
    val incorrectAnswerIndicatorColor = colorResource(
        when {
            isSystemInDarkMode -> R.color.app_red_color
            else -> R.color.app_red_color
        }
    )

    // Keyed on timeTaken, so the mm:ss text is rebuilt only when that value changes, not on every
    // recomposition of the screen.
    val formattedTimeTaken by remember(attempt.timeTaken) {
        derivedStateOf {
            // A missing time is shown as zero rather than failing, so a null timeTaken renders
            // "00:00".
            val durationInMillis = attempt.timeTaken ?: 0L
            // Negative durations are clamped to zero so the division below never produces a minus
            // sign.
            val safeDuration = maxOf(0L, durationInMillis)

            // Minutes are not wrapped at 60. For example, 3,725,000 ms gives 62 minutes, so long
            // attempts show "62:05" rather than an hours field.
            val minutes = safeDuration / (1000 * 60)
            // Whole seconds are taken modulo 60 to give the remainder after the minutes. For
            // example, 125,000 ms gives 125 s, which becomes 5 s here, with 2 minutes above.
            val seconds = (safeDuration / 1000) % 60

            // Each field is zero-padded to at least two digits, so 125,000 ms becomes "02:05".
            // Minutes of 100 or more keep all their digits.
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    // This is the first step of the coin flow, raised when the user lacks coins to review or
    // retry. Dismissing clears only this flag. A rewarded ad raises coinsAwarded, which composes
    // the second dialog, without clearing this flag.
    if (showCoinsRunningOutDialog) {
        // The title and message arguments are string resource ids taken from state, so each caller
        // decides what text the same dialog shows. Both callers currently set the same pair of
        // ids.
        CoinsAwardDialog(
            coinAwardTitle, coinAwardMessage, starCoinsValue,
            onDismiss = {
                showCoinsRunningOutDialog = false
            },
            onRewardedAd = {
                coinsAwarded = true
            }
        )
    }

    // This is the second step, shown after a rewarded ad. Dismissing it only hides it. Claiming
    // both hides it and zeroes starCoinsValue, so a repeat offer in this screen shows 0 coins.
    if (coinsAwarded) {
        CoinsAwardedDialog(
            starCoinsValue,
            onDismiss = {
                coinsAwarded = false
            },
            onClaimCoinsClick = {
                coinsAwarded = false
                starCoinsValue = 0
            }
        )
    }

    // The root column pads only for the status bar. The bottom action bar applies navigation-bar
    // padding itself, so each inset is handled once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        // With the bottom bar weighted 2, this area is offered 11 of every 13 parts of the free
        // height. Passing false for fill lets it measure shorter than that share when its content
        // is short. Only this area scrolls, so the bottom bar stays in place while the user
        // scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .weight(11f, false),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header block with the results title and the selected topic's title, padded 10 dp on
            // every side.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 10.dp, start = 10.dp, top = 10.dp, bottom = 10.dp),
            ) {
                Text(
                    text = stringResource(id = R.string.results_str),
                    color = colorResource(id = if (isSystemInDarkMode) R.color.white else R.color.black),
                    fontSize = dimensionResource(id = R.dimen.large_text_size).value.sp,
                    fontFamily = FontFamily(
                        Font(R.font.sf_pro_rounded_medium)
                    ),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The topic title is inserted as-is after a literal prefix, so an empty title
                    // shows the prefix alone.
                    Text(
                        text = "Topic: ${selectedTopic.title}",
                        color = colorResource(id = if (isSystemInDarkMode) R.color.gray_color_dark else R.color.gray_color_light),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(
                            Font(R.font.sf_pro_rounded_medium)
                        ),
                    )
                }
            }
            // This summary card holds the accuracy ring, coin badge, time, score message, answer
            // counts, question track and share panel. Padding is applied before clip and
            // background, so the 10 dp margins stay outside the rounded fill.
            Column(
                modifier = Modifier
                    .padding(
                        end = 10.dp, start = 10.dp, top = 8.dp, bottom = 8.dp
                    )
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        colorResource(
                            id = when {
                                isSystemInDarkMode -> R.color.list_item_color_dark
                                else -> R.color.list_item_color_light
                            }
                        )
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The two padding calls add together, so this row gets 10 dp at the sides and
                // bottom and 30 dp at the top.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 10.dp)
                        .padding(top = 20.dp)
                ) {
                    // The same accuracy value drives both the ring's progress and, through
                    // getAccuracyColor, its color. The score message below and the shared text use
                    // it as well.
                    CircularQuizProgressIndicator(
                        progress = attempt.accuraccy,
                        size = 55.dp,
                        progressTextFontSize = 27.sp,
                        strokeWidth = 13.dp,
                        backgroundColor = colorResource(id = if (isSystemInDarkMode) R.color.item_selected_color_dark else R.color.linear_progress_track_color_light),
                        progressColor = colorResource(
                            id = getAccuracyColor(
                                accuracy = attempt.accuraccy,
                                isDarkMode = isSystemInDarkMode
                            )
                        ),
                        modifier = Modifier,
                    )
                    Column(
                        modifier = Modifier
                            .padding(
                                start = 25.dp
                            )
                    ) {
                        // Coin balance badge. The border and the number both take their color from
                        // getCoinsColor for the current balance, so the two always match.
                        Row(
                            modifier = Modifier
                                .border(
                                    BorderStroke(
                                        1.dp, colorResource(
                                            id = getCoinsColor(
                                                UserManager.user?.coins ?: 0,
                                                isSystemInDarkMode
                                            )
                                        )
                                    ), RoundedCornerShape(15.dp)
                                ),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            Image(
                                modifier = Modifier
                                    .size(24.dp)
                                    .padding(end = 0.dp),
                                painter = painterResource(id = R.drawable.star),
                                contentDescription = "Search Icon",
                            )
                            // A missing user is shown as 0 coins. The same fallback is used by
                            // both coin checks further down, so without a user both buttons open
                            // the coin dialog.
                            Text(
                                text = "${UserManager.user?.coins ?: 0}",
                                modifier = Modifier
                                    .padding(start = 5.dp, end = 5.dp),
                                color = colorResource(
                                    id = getCoinsColor(
                                        UserManager.user?.coins ?: 0,
                                        isSystemInDarkMode
                                    )
                                ),
                                fontSize = 14.sp,
                                fontFamily = FontFamily(
                                    Font(R.font.sf_pro_rounded_bold)
                                ),
                                textAlign = TextAlign.End,
                            )
                        }
                        // Shows the mm:ss value derived above. Its color comes from
                        // getQuizTimeIndicationColor, which gets the raw milliseconds (null mapped
                        // to 0) rather than the clamped value used for the text.
                        Text(
                            text = formattedTimeTaken,
                            modifier = Modifier
                                .padding(
                                    start = 0.dp,
                                    top = 5.dp,
                                    end = 5.dp,
                                ),
                            color = colorResource(
                                id = getQuizTimeIndicationColor(
                                    attempt.timeTaken ?: 0L,
                                    isSystemInDarkMode
                                )
                            ),
                            fontSize = dimensionResource(id = R.dimen.largest_text_size).value.sp,
                            fontFamily = FontFamily(
                                Font(R.font.sf_pro_rounded_medium)
                            ),
                            textAlign = TextAlign.End,
                        )
                        // The clock icon and the "time taken" label use the same time-based color
                        // as the number above, so all three change color together.
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                modifier = Modifier
                                    .size(20.dp)
                                    .padding(end = 0.dp),
                                painter = painterResource(id = R.drawable.round_access_time_24),
                                contentDescription = "time icon",
                                tint = colorResource(
                                    id = getQuizTimeIndicationColor(
                                        attempt.timeTaken ?: 0L,
                                        isSystemInDarkMode
                                    )
                                )
                            )
                            Text(
                                text = stringResource(id = R.string.time_taken_str),
                                modifier = Modifier
                                    .padding(
                                        start = 0.dp,
                                        top = 0.dp,
                                        end = 5.dp,
                                        bottom = 0.dp
                                    ),
                                color = colorResource(
                                    id = getQuizTimeIndicationColor(
                                        attempt.timeTaken ?: 0L,
                                        isSystemInDarkMode
                                    )
                                ),
                                fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                                fontFamily = FontFamily(
                                    Font(R.font.sf_pro_rounded_regular)
                                ),
                                textAlign = TextAlign.End,
                            )
                        }
                    }
                }
                // getScoreText maps the accuracy to a string resource id, so the message comes
                // from resources and can be localized.
                Text(
                    text = stringResource(id = getScoreText(attempt.accuraccy)),
                    modifier = Modifier
                        .padding(
                            start = 5.dp,
                            top = 20.dp,
                            end = 5.dp,
                            bottom = 10.dp
                        ),
                    color = colorResource(id = if (isSystemInDarkMode) R.color.white else R.color.black),
                    fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                    fontFamily = FontFamily(
                        Font(R.font.sf_pro_rounded_regular)
                    ),
                    textAlign = TextAlign.End,
                )
                // Answer-count block, inset 15 dp from the card edges.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 0.dp)
                ) {
                    // The border is drawn before the padding, so the 25 dp top and 15 dp bottom
                    // space falls inside the outline.
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(
                                BorderStroke(.5.dp, colorResource(id = R.color.gray_color_light)),
                                RoundedCornerShape(10.dp)
                            )
                            .padding(top = 25.dp, bottom = 15.dp)
                    ) {
                        // Each of the three count columns has weight 1, so correct, skipped and
                        // wrong each take one third of the width whatever their numbers are.
                        Column(
                            modifier = Modifier
                                .weight(1f),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The count sits on a colored disc. The color had to be resolved
                            // earlier, because colorResource is composable and cannot be called
                            // inside the drawing lambda.
                            Text(
                                text = attempt.correct_answers.toString(),
                                modifier = Modifier
                                    .padding(10.dp)
                                    .drawBehind {
                                        // The circle is centered on the text and uses the text's
                                        // larger side as its radius, so it spreads beyond the text
                                        // by that full amount. For example, a 20×30 px label gets
                                        // a 60 px-wide disc, which is not clipped to the 10 dp
                                        // padding.
                                        drawCircle(
                                            color = correctAnswerIndicatorColor,
                                            radius = this.size.maxDimension,
                                        )
                                    },
                                color = colorResource(id = R.color.white),
                                fontSize = dimensionResource(id = R.dimen.medium_large_text_size).value.sp,
                                fontFamily = FontFamily(
                                    Font(R.font.sf_pro_rounded_bold)
                                ),
                                textAlign = TextAlign.Center,
                            )
                            Text(
                                text = stringResource(id = R.string.correct_str),
                                modifier = Modifier
                                    .padding(
                                        start = 0.dp,
                                        top = 5.dp,
                                        end = 0.dp,
                                        bottom = 0.dp
                                    ),
                                color = correctAnswerIndicatorColor,
                                fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                                fontFamily = FontFamily(
                                    Font(R.font.sf_pro_rounded_regular)
                                ),
                                textAlign = TextAlign.Center,
                            )
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Skipped count. It uses black text on the yellow disc, while the
                            // other two counts use white on green and red.
                            Text(
                                text = attempt.skipped_answers.toString(),
                                modifier = Modifier
                                    .padding(10.dp)
                                    .drawBehind {
                                        drawCircle(
                                            color = skippedAnswerIndicatorColor,
                                            radius = this.size.maxDimension,
                                        )
                                    },
                                color = colorResource(id = R.color.black),
                                fontSize = dimensionResource(id = R.dimen.medium_large_text_size).value.sp,
                                fontFamily = FontFamily(
                                    Font(R.font.sf_pro_rounded_bold)
                                ),
                                textAlign = TextAlign.Center,
                            )
                            Text(
                                text = stringResource(id = R.string.skipped_str),
                                modifier = Modifier
                                    .padding(
                                        start = 0.dp,
                                        top = 5.dp,
                                        end = 0.dp,
                                        bottom = 0.dp
                                    ),
                                color = skippedAnswerIndicatorColor,
                                fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                                fontFamily = FontFamily(
                                    Font(R.font.sf_pro_rounded_regular)
                                ),
                                textAlign = TextAlign.Center,
                            )
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Wrong-answer count, drawn on the red disc with the red label below
                            // it.
                            Text(
                                text = attempt.wrong_answers.toString(),
                                modifier = Modifier
                                    .padding(10.dp)
                                    .drawBehind {
                                        drawCircle(
                                            color = incorrectAnswerIndicatorColor,
                                            radius = this.size.maxDimension,
                                        )
                                    },
                                color = colorResource(id = R.color.white),
                                fontSize = dimensionResource(id = R.dimen.medium_large_text_size).value.sp,
                                fontFamily = FontFamily(
                                    Font(R.font.sf_pro_rounded_bold)
                                ),
                                textAlign = TextAlign.Center,
                            )
                            Text(
                                text = stringResource(id = R.string.wrong_str),
                                modifier = Modifier
                                    .padding(
                                        start = 0.dp,
                                        top = 5.dp,
                                        end = 0.dp,
                                        bottom = 0.dp
                                    ),
                                color = incorrectAnswerIndicatorColor,
                                fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                                fontFamily = FontFamily(
                                    Font(R.font.sf_pro_rounded_regular)
                                ),
                                textAlign = TextAlign.Center,
                            )
                        }

                    }

                }
                /* Questions indicator */
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 30.dp, bottom = 0.dp)
                        .padding(horizontal = 0.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Draws one segment per question attempt, colored by getAnswerIndicatorColor
                    // for that attempt's selectedAnswer. The segments sit side by side in a
                    // centered row, so together they read as one continuous track. The end styles
                    // depend on fixed positions 0 and 9, not on the list's size. With 5 attempts,
                    // the fifth is drawn as a middle segment; with 12 attempts, items 10 and 11
                    // are drawn after the end cap as middle segments.
                    question_attempts.forEachIndexed { index, item ->
                        if (index == 0) {
                            // Start cap. It draws a dot followed by a short bar, so the track
                            // begins on a dot. The number is start-aligned under the dot.
                            Column(
                                modifier = Modifier,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The dot is shifted 2 dp right, so it overlaps the bar that
                                    // follows and no gap shows between the rounded and square
                                    // pieces.
                                    Box(
                                        contentAlignment = Alignment.Center,
                                        modifier = Modifier
                                            .size(15.dp)
                                            .offset(x = 2.dp)
                                            .background(
                                                colorResource(
                                                    id = getAnswerIndicatorColor(
                                                        item.selectedAnswer,
                                                        isSystemInDarkMode
                                                    )
                                                ),
                                                CircleShape
                                            ),
                                    ) {}
                                    // A 10 dp bar that meets the 35 dp bar of the next middle
                                    // segment to continue the line.
                                    Box(
                                        contentAlignment = Alignment.Center,
                                        modifier = Modifier
                                            .offset(x = 0.dp)
                                            .height(6.dp)
                                            .width(10.dp)
                                            .background(
                                                colorResource(
                                                    id = getAnswerIndicatorColor(
                                                        item.selectedAnswer,
                                                        isSystemInDarkMode
                                                    )
                                                ),
                                                RectangleShape
                                            ),
                                    ) {}
                                }
                                // The 3 dp start padding lines the number up under the cap's dot
                                // rather than under the bar.
                                Text(
                                    text = (index + 1).toString(),
                                    modifier = Modifier
                                        .padding(start = 3.dp),
                                    color = colorResource(
                                        id = getAnswerIndicatorColor(
                                            item.selectedAnswer,
                                            isSystemInDarkMode
                                        )
                                    ),
                                    fontSize = dimensionResource(id = R.dimen.big_text_size).value.sp,
                                    fontFamily = FontFamily(
                                        Font(R.font.sf_pro_rounded_medium)
                                    ),
                                    textAlign = TextAlign.Center,
                                )
                            }
                        } else if (index == 9) {
                            /* End cap: line first, then the dot */
                            Column(
                                modifier = Modifier,
                                horizontalAlignment = Alignment.End
                            ) {
                                // End cap. It mirrors the start cap by drawing the bar first and
                                // then the dot, with the column end-aligned so the number sits
                                // under the dot.
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Box(
                                        contentAlignment = Alignment.Center,
                                        modifier = Modifier
                                            .offset(x = 0.dp)
                                            .height(6.dp)
                                            .width(10.dp)
                                            .background(
                                                colorResource(
                                                    id = getAnswerIndicatorColor(
                                                        item.selectedAnswer,
                                                        isSystemInDarkMode
                                                    )
                                                ),
                                                RectangleShape
                                            ),
                                    ) {}
                                    // The dot is shifted 2 dp left onto the bar before it,
                                    // mirroring the start cap's overlap.
                                    Box(
                                        contentAlignment = Alignment.Center,
                                        modifier = Modifier
                                            .size(15.dp)
                                            .offset(x = (-2).dp)
                                            .background(
                                                colorResource(
                                                    id = getAnswerIndicatorColor(
                                                        item.selectedAnswer,
                                                        isSystemInDarkMode
                                                    )
                                                ),
                                                CircleShape
                                            ),
                                    ) {}
                                }
                                Text(
                                    text = (index + 1).toString(),
                                    modifier = Modifier
                                        .padding(end = 3.dp),
                                    color = colorResource(
                                        id = getAnswerIndicatorColor(
                                            item.selectedAnswer,
                                            isSystemInDarkMode
                                        )
                                    ),
                                    fontSize = dimensionResource(id = R.dimen.big_text_size).value.sp,
                                    fontFamily = FontFamily(
                                        Font(R.font.sf_pro_rounded_medium)
                                    ),
                                    textAlign = TextAlign.Center,
                                )
                            }
                        } else {
                            Column(
                                modifier = Modifier,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Middle segment. This inner Box stacks the bar and the dot at its
                                // center, so the dot sits halfway along a 35 dp line, with the
                                // number below.
                                Box(contentAlignment = Alignment.Center) {
                                    // The bar is 35 dp wide against a 15 dp dot, so 10 dp of line
                                    // shows on each side and joins the neighboring segments.
                                    Box(
                                        contentAlignment = Alignment.Center,
                                        modifier = Modifier
                                            .height(6.dp)
                                            .width(35.dp)
                                            .background(
                                                colorResource(
                                                    id = getAnswerIndicatorColor(
                                                        item.selectedAnswer,
                                                        isSystemInDarkMode
                                                    )
                                                ),
                                                RectangleShape
                                            ),
                                    ) {}
                                    // Drawn after the bar, so the dot sits on top of it.
                                    Box(
                                        contentAlignment = Alignment.Center,
                                        modifier = Modifier
                                            .size(15.dp)
                                            .background(
                                                colorResource(
                                                    id = getAnswerIndicatorColor(
                                                        item.selectedAnswer,
                                                        isSystemInDarkMode
                                                    )
                                                ),
                                                CircleShape
                                            ),
                                    ) {}
                                }
                                Text(
                                    text = (index + 1).toString(),
                                    modifier = Modifier
                                        .padding(start = 0.dp),
                                    color = colorResource(
                                        id = getAnswerIndicatorColor(
                                            item.selectedAnswer,
                                            isSystemInDarkMode
                                        )
                                    ),
                                    fontSize = dimensionResource(id = R.dimen.big_text_size).value.sp,
                                    fontFamily = FontFamily(
                                        Font(R.font.sf_pro_rounded_medium)
                                    ),
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }

                    }
                }
                // Panel holding the history and share actions, inset 20 dp horizontally with 10 dp
                // above.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 20.dp, vertical = 0.dp)
                        .fillMaxWidth()
                        .padding(top = 10.dp, bottom = 0.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only the top corners are rounded, and the panel ends at the summary card's
                    // bottom edge.
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 2.dp)
                            .fillMaxWidth()
                            .clip(
                                RoundedCornerShape(
                                    topStart = 10.dp,
                                    topEnd = 10.dp,
                                    bottomEnd = 0.dp,
                                    bottomStart = 0.dp
                                )
                            )
                            .background(
                                colorResource(
                                    id = when {
                                        isSystemInDarkMode -> R.color.primary_bg_color_dark
                                        else -> R.color.primary_bg_color_light
                                    }
                                )
                            ),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Caption explaining the two buttons below it, colored gray to match the
                        // theme.
                        Text(
                            text = stringResource(id = R.string.view_complete_history_or_share),
                            modifier = Modifier
                                .padding(start = 0.dp, end = 0.dp)
                                .padding(
                                    top = 10.dp,
                                    bottom = 0.dp
                                ),
                            color = colorResource(id = if (isSystemInDarkMode) R.color.gray_color_dark else R.color.gray_color_light),
                            fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                            fontFamily = FontFamily(
                                Font(R.font.sf_pro_rounded_regular)
                            ),
                            textAlign = TextAlign.Center,
                        )
                        // The two buttons share the row equally through weight 1 each, each capped
                        // between 30 and 40 dp tall.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp, bottom = 0.dp)
                                .padding(horizontal = 10.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            /* Exit Quiz */
                            OutlinedButton(
                                onClick = {
                                    quitQuizValueChanged(true)
                                },
                                modifier = Modifier
                                    .padding(horizontal = 10.dp, vertical = 10.dp)
                                    .heightIn(30.dp, 40.dp)
                                    .weight(1f),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color.Transparent,
                                    contentColor = colorResource(R.color.app_green_color),
                                    disabledContainerColor = Color.Transparent,
                                    disabledContentColor = Color.Gray
                                ),
                                border = BorderStroke(1.dp, colorResource(R.color.app_green_color)),

                                ) {
                                // The history button's click calls quitQuizValueChanged(true), the
                                // same call the quit button in the bottom bar makes. The caller
                                // decides where that leads.
                                Text(
                                    text = stringResource(id = R.string.history_str),
                                    color = colorResource(R.color.app_green_color),
                                    fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                                    fontFamily = FontFamily(
                                        Font(R.font.sf_pro_rounded_regular)
                                    ),
                                )
                            }
                            /* Share result */
                            OutlinedButton(
                                onClick = {
                                    val link =
                                        "https://play.google.com/store/apps/details?id=${context.packageName}"
                                    val msg =
                                        "Hi there, I scored ${attempt.accuraccy}% on the topic: ${selectedTopic.title} in Material Engineering Get the app and try it out:\n\nAndroid: $link \n\niPhone: https://apps.apple.com/us/app/material-engineering/idAPP_STORE_ID"
                                    val send = Intent().apply {
                                        // This builds a plain-text send intent. The message
                                        // contains the accuracy followed by a percent sign, the
                                        // topic title, and two store links. The first link is
                                        // built from this app's package name, so it follows the
                                        // installed application id. A null chooser title leaves
                                        // the system chooser with its default heading.
                                        action = Intent.ACTION_SEND
                                        putExtra(Intent.EXTRA_TEXT, msg)
                                        type = "text/plain"
                                    }
                                    context.startActivity(Intent.createChooser(send, null))
                                },
                                modifier = Modifier
                                    .padding(horizontal = 10.dp, vertical = 10.dp)
                                    .heightIn(30.dp, 40.dp)
                                    .weight(1f),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color.Transparent,
                                    contentColor = colorResource(R.color.main_blue_color),
                                    disabledContainerColor = Color.Transparent,
                                    disabledContentColor = Color.Gray,
                                ),
                                border = BorderStroke(1.dp, colorResource(R.color.main_blue_color)),

                                ) {
                                // The share button shows only an icon; the content description
                                // gives it an accessible name.
                                Icon(
                                    imageVector = Icons.Filled.Share,
                                    contentDescription = "Share",
                                    modifier = Modifier.size(20.dp),
                                    tint = colorResource(R.color.main_blue_color)
                                )
                            }

                        }
                    }
                }
            }
            // Heading for the answer-review section. It is always shown, whether or not the
            // answers are unlocked.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 10.dp)
                    .padding(top = 10.dp)
            ) {
                Text(
                    text = stringResource(id = R.string.review_answers_str),
                    color = colorResource(id = if (isSystemInDarkMode) R.color.white else R.color.black),
                    fontSize = dimensionResource(id = R.dimen.medium_large_text_size).value.sp,
                    fontFamily = FontFamily(
                        Font(R.font.sf_pro_rounded_medium)
                    ),
                )
            }
            // While the answers are still hidden, this card shows the paid unlock button. Once
            // showAnswers turns true, the card is replaced by the answer list below, because the
            // two conditions are exact opposites.
            if (showAnswers.value.not()) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                        .padding(top = 0.dp, bottom = 10.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            colorResource(
                                id = when {
                                    isSystemInDarkMode -> R.color.list_item_color_dark
                                    else -> R.color.list_item_color_light
                                }
                            )
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(id = R.string.review_answers_text_str),
                        modifier = Modifier
                            .padding(vertical = 10.dp),
                        color = colorResource(id = if (isSystemInDarkMode) R.color.gray_color_dark else R.color.gray_color_light),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(
                            Font(R.font.sf_pro_rounded_regular)
                        )
                    )
                    // Unlocking costs 15 coins. A balance of 14 opens the coin dialog, while 15 or
                    // more starts the debit with 15 as the amount. The label below also displays
                    // 15, so the price appears in three places that must change together.
                    Button(
                        onClick = {
                            val userCoins = UserManager.user?.coins ?: 0

                            if (userCoins < 15) {
                                // Before raising the flag, the dialog's title and message ids are
                                // set, so it composes with real text on the same frame.
                                Log.e("Coins", "We don't have enough coins")
                                coinAwardTitle = R.string.more_coins
                                coinAwardMessage = R.string.running_out_of_coins
                                showCoinsRunningOutDialog = true
                            } else {
                                // The call is made on the composition-bound scope and receives the
                                // two state holders, the context and the price. The button's
                                // enabled flag and the dots indicator follow
                                // isProcessingAnswerReview.
                                coroutineScope.debitCoinsAndReviewAnswers(
                                    isProcessingAnswerReview,
                                    showAnswers,
                                    context,
                                    15
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 5.dp, vertical = 0.dp)
                            .padding(start = 10.dp, end = 10.dp, bottom = 10.dp)
                            .heightIn(30.dp, 40.dp),
                        enabled = isProcessingAnswerReview.value.not(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.main_blue_color),
                            contentColor = colorResource(R.color.main_blue_color),
                            disabledContainerColor = colorResource(R.color.disable_blue_color),
                            disabledContentColor = Color.White
                        ),
                    ) {
                        // The label's text color is set explicitly to white, so the blue
                        // contentColor in the button colors does not reach it.
                        Text(
                            text = "${stringResource(id = R.string.review_answers_str)} . 15",
                            color = colorResource(id = R.color.white),
                            fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                            fontFamily = FontFamily(
                                Font(R.font.sf_pro_rounded_medium)
                            ),
                        )
                        Image(
                            modifier = Modifier
                                .size(16.dp)
                                .padding(start = 3.dp),
                            painter = painterResource(id = R.drawable.star),
                            contentDescription = "Search Icon",
                        )
                        // While isProcessingAnswerReview is true, the dots are shown inside the
                        // disabled button, to the right of the star.
                        if (isProcessingAnswerReview.value) {
                            DotsProgressIndicator(
                                color = colorResource(id = R.color.white),
                                dotRadius = 4f,
                                orbitRadius = 20f,
                            )
                        }
                    }
                }
            }
            // After unlocking, every attempt is listed in order, each with its zero-based index,
            // so the list matches the numbered track above once QuestionAttemptListItem adds its
            // own numbering.
            if (showAnswers.value) {
                question_attempts.forEachIndexed { index, questionAttempt ->
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 2.dp)
                            .padding(
                                top = 15.dp,
                                bottom = 5.dp
                            ),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The index is passed along with the attempt, so the item can show the
                        // question's position.
                        QuestionAttemptListItem(questionAttempt, index)
                    }
                }
            }
        }
        // Fixed action bar outside the scroll area. It takes the weight-2 share of the height,
        // bounded by heightIn, and pads for the navigation bar so its buttons stay above system
        // controls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(65.dp, 80.dp)
                .weight(2f)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The row's background fills at least 65 dp, and the buttons are centered vertically
            // inside it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 65.dp)
                    .background(
                        colorResource(
                            id = when {
                                isSystemInDarkMode -> R.color.list_item_color_dark
                                else -> R.color.list_item_color_light
                            }
                        )
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                /* Exit Quiz */
                OutlinedButton(
                    onClick = {
                        quitQuizValueChanged(true)
                    },
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 10.dp)
                        .heightIn(30.dp, 40.dp)
                        .weight(1f),
                    enabled = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = colorResource(R.color.main_blue_color),
                        disabledContainerColor = Color.Transparent,
                        disabledContentColor = Color.Gray
                    ),
                    border = BorderStroke(1.dp, colorResource(R.color.main_blue_color)),
                ) {
                    // Quit button. Its click reports true through quitQuizValueChanged and leaves
                    // navigation to the caller.
                    Text(
                        text = stringResource(id = R.string.quit_str),
                        color = colorResource(R.color.main_blue_color),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(
                            Font(R.font.sf_pro_rounded_regular)
                        ),
                    )
                }
                /* Retry Quiz */
                Button(
                    onClick = {
                        if ((UserManager.user?.coins
                                ?: 0) <= 0
                        ) {
                            // Retrying only requires a positive balance: 0 coins, or no user at
                            // all, opens the same coin dialog as the review button, with the same
                            // title and message ids set first.
                            Log.e("Coins", "We don't have enough coins")
                            coinAwardTitle = R.string.more_coins
                            coinAwardMessage = R.string.running_out_of_coins
                            showCoinsRunningOutDialog = true
                        } else {
                            // Any positive balance moves to the quiz loading screen by reporting
                            // "quiz_loading"; no coins are debited on this screen.
                            currentScreenValueChanged("quiz_loading")
                        }
                    },
                    modifier = Modifier
                        .padding(horizontal = 5.dp, vertical = 10.dp)
                        .heightIn(30.dp, 40.dp)
                        .weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.main_blue_color),
                        contentColor = colorResource(R.color.main_blue_color),
                        disabledContainerColor = Color.Gray,
                        disabledContentColor = Color.White
                    ),
                ) {
                    Text(
                        text = stringResource(id = R.string.go_again),
                        color = colorResource(id = R.color.white),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(
                            Font(R.font.sf_pro_rounded_medium)
                        ),
                    )
                }
            }
        }
    }
} /* End QuizResultScreen */
