/*
 * Runs a timed, ten-question quiz and saves the outcome to Firestore. MainQuizScreen holds a
 * five-minute countdown, a zero-based counter indexing the QuestionAttempts and a publishingResult
 * flag raised while saving. Tapping an option row writes that answer into the QuestionAttempt in
 * the caller's list, so choices survive Prev and Next. Submit on the last question, or the
 * countdown reaching zero, calls submitQuiz and then publishResult, which stores the Attempt,
 * debits coins, saves the topic Stat and stores each QuestionAttempt. Once every QuestionAttempt
 * write succeeds, the results go back through the callbacks.
 */
package com.lorlenor.materialengineering.gameplay

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.DotsProgressIndicator
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.admob_ads.BannerAdView
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.Prefs
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.lorlenor.materialengineering.models.Stat
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.models.CustomAppDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Composable for one quiz run. It expects question_attempts to hold at least ten entries, because
 * counter runs from 0 to 9 and indexes the list directly. It also expects each entry's answers
 * list to hold at least four items, because the option rows call get(0) to get(3).
 * quitQuizValueChanged(true) reports a confirmed quit. attemptChanged, questionAttemptsChanged and
 * currentScreenValueChanged("quiz_result") report a finished publish. stat is the earlier Stat for
 * this topic, or null, and it feeds the average accuracy.
 */
@Composable
fun MainQuizScreen(
    currentScreenValueChanged: (String) -> Unit,
    selectedTopic: Topic,
    question_attempts: List<QuestionAttempt>,
    quitQuizValueChanged: (Boolean) -> Unit,
    stat: Stat?,
    attemptChanged: (Attempt) -> Unit,
    questionAttemptsChanged: (List<QuestionAttempt>) -> Unit
){
    // These are read again on each recomposition. currentUser is whoever is signed in when the
    // screen composes, and that value is what submitQuiz later receives for the userId fields of
    // the Attempt and the QuestionAttempts.
    val context = LocalContext.current
    val auth = Firebase.auth
    val currentUser = auth.currentUser
    val firestore = FirebaseFirestore.getInstance()
    // This scope is bound to the screen's composition and is cancelled when the screen leaves it.
    // debitUserCoins launches its Firestore coin update in this scope.
    val coroutineScope = rememberCoroutineScope()

    // Read here because getTimeIndicationColor is a plain function and cannot call the composable
    // isSystemInDarkTheme itself. The layout below calls isSystemInDarkTheme directly, which gives
    // the same answer within one composition.
    val isDarkTheme = isSystemInDarkTheme()

    // This is the fraction of time left, running from 1 down to about 0. The bar draws the
    // animated copy below, not this value directly.
    var progress by remember { mutableStateOf(1f) } // Start full (100%)
    // The same 300000 ms limit is written out again in publishResult and getAccuracy. A change
    // here needs the same change there, or the stored time taken and the time bonus go out of step
    // with the countdown.
    val durationMillis = 5 * 60 * 1000L // 5 minutes
    val interval = 1000L // Update every second
    // Kept as a MutableState object rather than a delegated var. The object itself is passed to
    // getTimeIndicationColor, submitQuiz, publishResult and getAccuracy, and each of them reads
    // its current value when it runs.
    val remainingTimeMillis = remember { mutableStateOf(durationMillis) }

    // True while the quit confirmation dialog is shown. The Quit button sets it, and every dialog
    // action clears it.
    val openQuitDialog = remember { mutableStateOf(false) }

    // True from the start of publishResult until all QuestionAttempt writes have succeeded. While
    // it is true, Quit, Prev and Submit are disabled, Submit shows the dots indicator, and the
    // countdown's end check skips its own submit.
    val publishingResult = remember { mutableStateOf(false) }
    // Zero-based index of the question on screen. Prev is shown only while it is above 0 and Next
    // only while it is below 9, so the buttons keep it within 0 to 9, matching the "of 10" label.
    var counter by remember { mutableIntStateOf(0) }

    // A new Prefs is created on each recomposition. Its only use here is the single write at the
    // start of the LaunchedEffect.
    val prefs = Prefs(context)

    // This runs on every recomposition, so it logs many times over one quiz, not once.
    Log.e("QuestionAttemptSize", question_attempts.size.toString())

    // Keyed on a constant, so the countdown starts once when the screen enters composition and
    // recompositions do not restart it. If the screen leaves composition the coroutine is
    // cancelled, and neither the countdown nor the automatic submit continues.
    LaunchedEffect(true) {
        // Written once, before the first tick of the countdown.
        prefs.userInteractionPrefs = true
        // Each tick removes 1000 / 300000 of the bar, so 300 ticks take progress from 1 to about
        // 0. The loop counts the whole milliseconds left, so floating-point remainders in
        // progress cost no extra tick and remainingTimeMillis stops at zero.
        while (remainingTimeMillis.value > 0) {
            // The delay comes before the decrement, so the full time stays on screen for the first
            // second before anything changes.
            delay(interval)
            progress -= interval.toFloat() / durationMillis
            // Each write to progress and remainingTimeMillis moves the bar through
            // animatedProgress. It also updates the clock text and the three threshold colours
            // that read remainingTimeMillis.
            remainingTimeMillis.value -= interval
        }
        // Timer finished: the quiz is submitted as the Submit button does, unless it already is.
        if (!publishingResult.value) submitQuiz(
            publishingResult, firestore, currentUser, selectedTopic, question_attempts, remainingTimeMillis,
            coroutineScope, context, auth, stat, attemptChanged, questionAttemptsChanged, currentScreenValueChanged
        )
    }

    // Animate progress smoothly
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(easing = LinearEasing, durationMillis = 1000),
        label = "Progress Animation"
    )

    // Format the remaining time in MM:SS format
    val timeText by remember(remainingTimeMillis) {
        // derivedStateOf recomputes the text only when remainingTimeMillis.value changes. The
        // remember key is the state object, whose identity never changes, so the derived state is
        // built once.
        derivedStateOf {
            // Clamped at zero so negative minutes or seconds are never printed. For example,
            // 125000 ms gives 125 seconds, shown as "02:05".
            val secondsTotal = max(0L, remainingTimeMillis.value) / 1000
            // A second example: after 61 ticks 239000 ms are left, which is 239 seconds, giving
            // minutes 3 and seconds 59 and the text "03:59".
            val minutes = secondsTotal / 60
            val seconds = secondsTotal % 60
            "%02d:%02d".format(minutes, seconds)
        }
    }

    // The blue positive button (Cancel) only closes the dialog. The red negative button (Quit)
    // also reports quitQuizValueChanged(true).
    if (openQuitDialog.value) {
        // The dialog is drawn over the quiz while openQuitDialog is true. Nothing here pauses the
        // LaunchedEffect loop, so the countdown keeps running underneath.
        CustomAppDialog(
            title = stringResource(R.string.confirm_action_str),
            message = stringResource(R.string.quit_description_str),
            positiveButtonText = stringResource(R.string.cancel_str),
            negativeButtonText = stringResource(R.string.quit_str),
            onDismiss = {
                openQuitDialog.value = false
            },
            onPositiveClick = {
                Log.d("CustomDialog", "Positive button clicked")
                openQuitDialog.value = false
            },
            onNegativeClick = ({
                Log.d("CustomDialog", "Negative button clicked")
                // The dialog is closed before the quit is reported, so its flag is reset whatever
                // the caller then does with the callback.
                openQuitDialog.value = false
                quitQuizValueChanged(true)
            })
        )
    }

    // The top block holds the header, question and options at their natural height. The bottom
    // block takes the remaining space through weight(1f).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    )
    {
        // Holds everything above the bottom bar: the header, the divider and the question body.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        )
        {
            // Header area with the topic line, the timer card and the question number chip.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 10.dp, start = 10.dp, end = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "Topic: " + selectedTopic.title,
                        color = colorResource(
                            if (isSystemInDarkTheme())
                                R.color.gray_color_dark else R.color.gray_color_light
                        ),
                        fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                    )
                }
                // Timer card. clip comes before background, so the fill takes the 10dp rounded
                // corners.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 8.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            colorResource(
                                id =
                                if (isSystemInDarkTheme()) R.color.list_item_color_dark
                                else R.color.list_item_color_light
                            )
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Column(
                        modifier = Modifier
                            .padding(top = 10.dp, bottom = 10.dp, start = 10.dp, end = 10.dp)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The clock icon, the bar and the clock text all take their colour
                            // from getTimeIndicationColor, so they change together. They are green
                            // at 150000 ms or more, yellow from 60000 ms, and red below that.
                            Icon(
                                painter = painterResource(id = R.drawable.round_access_time_24),
                                contentDescription = "Search Icon",
                                modifier = Modifier
                                    .size(25.dp)
                                    .padding(
                                        top = 0.dp,
                                        start = 0.dp,
                                        end = 4.dp,
                                        bottom = 0.dp
                                    ),
                                tint = colorResource(
                                    id =
                                    getTimeIndicationColor(isDarkTheme, remainingTimeMillis)
                                ),
                            )
                            // The 1000 ms linear tween matches the tick length, so the bar slides
                            // evenly between ticks instead of stepping once a second.
                            LinearProgressIndicator(
                                progress = { animatedProgress },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 5.dp)
                                    .height(6.dp),
                                color = colorResource(
                                    id =
                                    getTimeIndicationColor(isDarkTheme, remainingTimeMillis)
                                ), // Progress color
                                trackColor = colorResource(
                                    id =
                                    if (isSystemInDarkTheme()) R.color.linear_progress_track_color_dark else R.color.linear_progress_track_color_light
                                ), // Track color
                                strokeCap = StrokeCap.Round // Rounded edges
                            )
                        }
                        // The 25dp start padding equals the clock icon's size, so this text lines
                        // up with the start of the bar above it.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    top = 0.dp,
                                    start = 25.dp,
                                    end = 0.dp,
                                    bottom = 0.dp
                                ),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(R.string.time_remaining_str),
                                color = colorResource(
                                    id =
                                    if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light
                                ),
                                fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                            )
                            // Uses the same threshold colour as the icon and the bar. For example,
                            // 90000 ms left shows "01:30" in the yellow colour for the current
                            // theme.
                            Text(
                                text = timeText,
                                color = colorResource(
                                    id =
                                    getTimeIndicationColor(isDarkTheme, remainingTimeMillis)
                                ),
                                fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Chip around the question number. It applies clip, then a border with the
                    // same 5dp shape, then inner padding, so the border follows the rounded
                    // corners.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .border(
                                width = 1.dp,
                                color = colorResource(
                                    id =
                                    R.color.main_blue_color
                                ),
                                shape = RoundedCornerShape(size = 5.dp)
                            )
                            .padding(
                                top = 0.dp,
                                start = 5.dp,
                                end = 5.dp,
                                bottom = 0.dp
                            ),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // counter is zero-based, so counter 0 shows as "Question 1" and counter 9
                        // as "Question 10".
                        Text(
                            text = "Question ${counter + 1}",
                            color = colorResource(
                                id =
                                R.color.main_blue_color
                            ),
                            fontSize = dimensionResource(R.dimen.small_text_size).value.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                        )
                    }
                    // The total is fixed text. It matches the Prev/Next limits on counter, not the
                    // size of question_attempts.
                    Text(
                        modifier = Modifier
                            .padding(
                                top = 0.dp,
                                start = 5.dp,
                                end = 0.dp,
                                bottom = 0.dp
                            ),
                        text = "of 10",
                        color = colorResource(
                            id =
                            if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light
                        ),
                        fontSize = dimensionResource(R.dimen.small_text_size).value.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                    )
                }
            }
            // Thin full-width line separating the header from the question body.
            HorizontalDivider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 0.dp),
                thickness = 0.7.dp, // Make it thin
                color =
                colorResource(
                    id =
                    if (isSystemInDarkTheme()) R.color.item_selected_color_dark else R.color.item_selected_color_light
                ) // Color of the line
            )
            // Question body: the description, then the four option rows.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 10.dp, start = 10.dp, end = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = stringResource(R.string.description_str),
                        color = colorResource(
                            id =
                            if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light
                        ),
                        fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Shows empty text when the QuestionAttempt has no question. The list index
                    // itself is not guarded, so counter must stay below the list size.
                    Text(
                        text = question_attempts[counter].question?.description
                            ?: "",
                        color = colorResource(
                            id =
                            if (isSystemInDarkTheme()) R.color.white else R.color.black
                        ),
                        fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                        style = TextStyle(lineHeight = 18.sp)
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = stringResource(R.string.options_str),
                        color = colorResource(
                            id =
                            if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light
                        ),
                        fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                    )
                }
                // First option. All four rows share this shape and differ only in the answer
                // index, 0 to 3. A row turns blue when its answer's id equals the id of the
                // selectedAnswer stored on the current QuestionAttempt.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 65.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (question_attempts[counter].answers?.get(0)?.id ==
                                question_attempts[counter].selectedAnswer?.id
                            ) {
                                colorResource(id = R.color.main_blue_color)
                            } else {
                                colorResource(
                                    id =
                                    if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
                                )
                            }
                        )
                        .clickable {
                            println("Question Row Clicked!")
                            counter = counter + 1
                            counter = counter - 1
                            // The choice is written into the QuestionAttempt object held in
                            // question_attempts, not into composable state. It is therefore kept
                            // when the user moves with Prev or Next, and publishResult later
                            // scores and stores this value. Tapping another row replaces it.
                            question_attempts[counter].selectedAnswer =
                                question_attempts[counter].answers?.get(0)
                            Log.e(
                                "selectedAnswer",
                                question_attempts[counter].selectedAnswer.toString()
                            )
                            Log.e("counterValue", counter.toString())
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Text is white on the blue selected background. Otherwise it is white on the
                    // dark theme and black on the light theme, to match the unselected background.
                    Text(
                        modifier =
                        Modifier
                            .padding(
                                top = 5.dp,
                                start = 10.dp,
                                end = 10.dp,
                                bottom = 5.dp
                            ),
                        text = question_attempts[counter].answers?.get(0)?.description ?: "",
                        color = colorResource(
                            id =
                            if (question_attempts[counter].answers?.get(
                                    0
                                )?.id ==
                                question_attempts[counter].selectedAnswer?.id
                            ) {
                                R.color.white
                            } else {
                                if (isSystemInDarkTheme()) R.color.white else R.color.black
                            }
                        ),
                        fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.Center,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))

                // Second option, answer index 1. Selection and colours work as in the first row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 65.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (question_attempts[counter].answers?.get(1)?.id ==
                                question_attempts[counter].selectedAnswer?.id
                            ) {
                                colorResource(id = R.color.main_blue_color)
                            } else {
                                colorResource(
                                    id =
                                    if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
                                )
                            }
                        )
                        .clickable {
                            println("Question Row Clicked!")
                            counter = counter + 1
                            counter = counter - 1
                            // Replaces any earlier choice for this question with the answer at
                            // index 1.
                            question_attempts[counter].selectedAnswer =
                                question_attempts[counter].answers?.get(1)
                            Log.e(
                                "selectedAnswer",
                                question_attempts[counter].selectedAnswer.toString()
                            )
                            Log.e("counterValue", counter.toString())
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        modifier =
                        Modifier
                            .padding(
                                top = 5.dp,
                                start = 10.dp,
                                end = 10.dp,
                                bottom = 5.dp
                            ),
                        text = question_attempts[counter].answers?.get(1)?.description ?: "",
                        color = colorResource(
                            id =
                            if (question_attempts[counter].answers?.get(
                                    1
                                )?.id ==
                                question_attempts[counter].selectedAnswer?.id
                            ) {
                                R.color.white
                            } else {
                                if (isSystemInDarkTheme()) R.color.white else R.color.black
                            }
                        ),
                        fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.Center,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))

                // Third option, answer index 2. Selection and colours work as in the first row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 65.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (question_attempts[counter].answers?.get(2)?.id ==
                                question_attempts[counter].selectedAnswer?.id
                            ) {
                                colorResource(id = R.color.main_blue_color)
                            } else {
                                colorResource(
                                    id =
                                    if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
                                )
                            }
                        )
                        .clickable {
                            counter = counter + 1
                            counter = counter - 1
                            // Stores the answer at index 2 as the choice for the current question.
                            question_attempts[counter].selectedAnswer =
                                question_attempts[counter].answers?.get(2)
                            Log.e(
                                "selectedAnswer",
                                question_attempts[counter].selectedAnswer.toString()
                            )
                            Log.e("counterValue", counter.toString())
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        modifier =
                        Modifier
                            .padding(
                                top = 5.dp,
                                start = 10.dp,
                                end = 10.dp,
                                bottom = 5.dp
                            ),
                        text = question_attempts[counter].answers?.get(2)?.description ?: "",
                        color = colorResource(
                            id =
                            if (question_attempts[counter].answers?.get(
                                    2
                                )?.id ==
                                question_attempts[counter].selectedAnswer?.id
                            ) {
                                R.color.white
                            } else {
                                if (isSystemInDarkTheme()) R.color.white else R.color.black
                            }
                        ),
                        fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.Center,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))

                // Fourth option, answer index 3. Index 3 is the highest one used, so a question
                // with more than four answers shows only its first four.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 65.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (question_attempts[counter].answers?.get(3)?.id ==
                                question_attempts[counter].selectedAnswer?.id
                            ) {
                                colorResource(id = R.color.main_blue_color)
                            } else {
                                colorResource(
                                    id =
                                    if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
                                )
                            }
                        )
                        .clickable {
                            counter = counter + 1
                            counter = counter - 1
                            // Stores the answer at index 3 as the choice for the current question,
                            // replacing any earlier one.
                            question_attempts[counter].selectedAnswer =
                                question_attempts[counter].answers?.get(3)
                            Log.e(
                                "selectedAnswer",
                                question_attempts[counter].selectedAnswer.toString()
                            )
                            Log.e("counterValue", counter.toString())
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        modifier =
                        Modifier
                            .padding(
                                top = 5.dp,
                                start = 10.dp,
                                end = 10.dp,
                                bottom = 5.dp
                            ),
                        text = question_attempts[counter].answers?.get(3)?.description ?: "",
                        color = colorResource(
                            id =
                            if (question_attempts[counter].answers?.get(
                                    3
                                )?.id ==
                                question_attempts[counter].selectedAnswer?.id
                            ) {
                                R.color.white
                            } else {
                                if (isSystemInDarkTheme()) R.color.white else R.color.black
                            }
                        ),
                        fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        textAlign = TextAlign.Center,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                }
            }
        }
        // weight(1f) gives this block all the height the top block leaves over. Arrangement.Bottom
        // then stacks the banner and the button bar against the lower edge.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Banner ad view
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 55.dp, max = 95.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // The banner sits in a row held between 55 and 95dp high, so the button bar below
                // keeps its place whatever height the ad takes.
                BannerAdView(
                    modifier = null,
                    adUnitId = "ca-app-pub-0000000000000000/0000000000"
                )
            }
            // Button bar holding Quit, then Prev when counter is above 0, then Next or Submit.
            // Each button has weight(1f), so the width is split evenly between the two or three
            // buttons shown.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 65.dp)
                    .background(
                        colorResource(id =
                        if (isSystemInDarkTheme()) R.color.list_item_color_dark else R.color.list_item_color_light
                    )),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Quit only opens the confirmation dialog, and the quit itself is reported from
                // the dialog's negative button. The button is disabled while results are being
                // published.
                OutlinedButton(
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier
                        .padding(top = 10.dp, bottom = 10.dp, start = 10.dp, end = 10.dp)
                        .heightIn(min = 30.dp, max = 40.dp)
                        .weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = colorResource(id = R.color.app_red_color),
                        disabledContainerColor = Color.Transparent,
                        disabledContentColor = Color.Gray
                    ),
                    enabled = !publishingResult.value,
                    border = BorderStroke(1.dp, colorResource(id = R.color.app_red_color)),
                    onClick = { openQuitDialog.value = true }
                ){
                    Icon(
                        modifier = Modifier
                            .size(24.dp)
                            .padding(end = 4.dp),
                        painter = painterResource(id = R.drawable.round_close_24),
                        contentDescription = "Quit icon",
                        tint = colorResource(id = R.color.app_red_color)
                    )
                    Text(
                        text = stringResource(id = R.string.quit_str),
                        color = colorResource(id = R.color.app_red_color),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = FontFamily(
                            Font(R.font.sf_pro_rounded_regular)
                        )
                    )
                }

                // Prev is hidden on the first question, which keeps counter from going below 0.
                if(counter > 0) {
                    OutlinedButton(
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier
                            .padding(top = 10.dp, bottom = 10.dp, start = 10.dp, end = 10.dp)
                            .heightIn(min = 30.dp, max = 40.dp)
                            .weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = Color.Transparent,
                            contentColor = colorResource(id = R.color.main_blue_color),
                            disabledContainerColor = Color.Transparent,
                            disabledContentColor = Color.Gray
                        ),
                        enabled = !publishingResult.value,
                        border = BorderStroke(1.dp, colorResource(id = R.color.main_blue_color)),
                        onClick = {
                            counter = counter - 1
                        }
                    ) {
                        // Padding is applied after size, so it sits inside the 24dp box: the
                        // chevron draws in 20dp with a 4dp gap before the label.
                        Icon(
                            modifier = Modifier
                                .size(24.dp)
                                .padding(end = 4.dp),
                            painter = painterResource(id = R.drawable.round_chevron_left_24),
                            contentDescription = "Prev icon",
                            tint = colorResource(id = R.color.main_blue_color)
                        )
                        Text(
                            text = stringResource(id = R.string.prev_str),
                            color = colorResource(id = R.color.main_blue_color),
                            fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                            fontFamily = FontFamily(
                                Font(R.font.sf_pro_rounded_regular)
                            )
                        )
                    }
                }

                // Next is shown for counter 0 to 8. On the last question, counter 9, the same slot
                // shows Submit instead, so counter cannot pass 9.
                if(counter < 9) {
                    OutlinedButton(
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier
                            .padding(top = 10.dp, bottom = 10.dp, start = 10.dp, end = 10.dp)
                            .heightIn(min = 30.dp, max = 40.dp)
                            .weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = Color.Transparent,
                            contentColor = colorResource(id = R.color.main_blue_color),
                            disabledContainerColor = Color.Transparent,
                            disabledContentColor = Color.Gray
                        ),
                        border = BorderStroke(1.dp, colorResource(id = R.color.main_blue_color)),
                        onClick = {
                            counter = counter + 1
                            Log.e("counter", counter.toString())
                        }
                    ) {
                        // Text comes before the icon here, so the chevron trails the label.
                        Text(
                            text = stringResource(id = R.string.next_str),
                            color = colorResource(id = R.color.main_blue_color),
                            fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                            fontFamily = FontFamily(
                                Font(R.font.sf_pro_rounded_regular)
                            )
                        )
                        Icon(
                            modifier = Modifier
                                .size(24.dp)
                                .padding(end = 4.dp),
                            painter = painterResource(id = R.drawable.round_chevron_right_24),
                            contentDescription = "Next icon",
                            tint = colorResource(id = R.color.main_blue_color)
                        )
                    }
                } else {
                    // Submit starts the same path the countdown takes at zero. enabled is bound to
                    // publishingResult, and publishResult sets that flag before any Firestore
                    // call, so the button turns disabled as soon as saving begins.
                    Button(
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier
                            .padding(top = 10.dp, bottom = 10.dp, start = 5.dp, end = 5.dp)
                            .heightIn(min = 30.dp, max = 40.dp)
                            .weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(id = R.color.main_blue_color),
                            contentColor = colorResource(id = R.color.main_blue_color),
                            disabledContainerColor = colorResource(id = R.color.disable_blue_color),
                            disabledContentColor = Color.White
                        ),
                        enabled = !publishingResult.value,
                        onClick = {
                            submitQuiz(
                                publishingResult,
                                firestore,
                                currentUser,
                                selectedTopic,
                                question_attempts,
                                remainingTimeMillis,
                                coroutineScope,
                                context,
                                auth,
                                stat,
                                attemptChanged,
                                questionAttemptsChanged,
                                currentScreenValueChanged
                            )
                        }
                    ) {
                        // The white colour set here overrides the button's blue contentColor for
                        // the label.
                        Text(
                            text = stringResource(R.string.submit_str),
                            color = colorResource(id = R.color.white),
                            fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                        )
                        // The dots indicator stays beside the label for as long as
                        // publishingResult is true.
                        if (publishingResult.value) {
                            DotsProgressIndicator(
                                color = colorResource(id = R.color.white)
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun getFloatState(state: MutableState<Float>): Float {
    return state.value
}

private fun setFloatState(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getLongState(state: MutableState<Long>): Long {
    return state.value
}

private fun setLongState(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getIntState(state: MutableIntState): Int {
    return state.intValue
}

private fun checkAnswer(question_attempts: MutableList<QuestionAttempt>) {
    for (question_attempt in question_attempts) {
        //null specifies user did not answer question
        val selectedAnswer = question_attempt.selectedAnswer
        if (selectedAnswer != null) {
            if (selectedAnswer.correct) {
                println("User got it right")
            } else {
                println("User got it wrong")
            }
        } else {
            println("User skipped question")
        }
    }
}

/**
 * Maps the milliseconds left to a colour resource id. The when branches are tried in order, so
 * 150000 ms takes the green branch even though it also lies in the yellow range; yellow therefore
 * covers 60000 to 149999 ms. For example, 200000 gives green, 90000 gives the yellow for the
 * theme, and 30000 gives red. It reads the state's value, so composable callers update as the
 * value changes.
 */
@SuppressLint("ResourceType")
private fun getTimeIndicationColor(isDarkMode: Boolean, userTime: MutableState<Long>): Int {

    return when {
        getLongState(userTime) >= 150000 -> R.color.app_green_color // Green for 150 seconds or more
        getLongState(userTime) in 60000..150000 -> if (isDarkMode) R.color.app_yellow_color_dark else R.color.app_yellow_color_light // Yellow for 60 to 150 seconds
        else -> R.color.app_red_color // Red for less than 60 seconds
    }
}

@SuppressLint("ResourceType")
private fun getSelectedAnswerTextColor(isDarkMode: Boolean): Int {
    return if (isDarkMode) R.color.app_yellow_color_dark  else R.color.app_yellow_color_light
}

@SuppressLint("ResourceType")
private fun getUnSelectedAnswerBackgroundColor(isDarkMode: Boolean): Int {
    return if (isDarkMode) R.color.app_yellow_color_dark else R.color.app_yellow_color_light
}
/**
 * Lowers the signed-in user's coins according to the quiz score and sends the new total to
 * Firestore. The local UserManager copy changes at once, and the Firestore write runs in a
 * coroutine in the given scope. If UserManager.user is null, nothing changes and only a Toast is
 * shown.
 */
private fun debitUserCoins(scope: CoroutineScope, context: Context, score: Int) {
    // Lower scores cost more: 20 or below costs 50, 21 to 60 costs 25, and above 60 costs 15. A
    // score of 50 costs 25, and a negative score falls into the first branch.
    val debitAmount = when {
        score <= 20 -> 50
        score in 21..60 -> 25
        else -> 15
    }

    if (UserManager.user != null) {
        val user = UserManager.user!!
        var newCoins = user.coins - debitAmount
        // Clamped at zero, so 30 coins with a debit of 50 gives 0, not -20.
        if (newCoins < 0) newCoins = 0 // Ensure coins don't go negative
        user.coins = newCoins

        // Update the local UserManager instance
        UserManager.user = user

        // If the scope has already been cancelled, the launched block does not run, and only the
        // local total changes.
        scope.launch {
            val firestore = FirebaseFirestore.getInstance()
            val auth = Firebase.auth
            val currentUser = auth.currentUser
            // User documents live at All_Apps/Material_Engineering_Quiz/AllUsers/{uid}. Attempts,
            // QuestionAttempts and All_User_Stats hang off the same base document.
            val userCollectionRef = firestore.collection("All_Apps").document("Material_Engineering_Quiz")
                .collection("AllUsers")
            val uid = auth.currentUser?.uid
            try {
                // uid!! throws when no one is signed in, and the catch below turns that into the
                // "Error fetching user" log and Toast. Firestore update failures arrive through
                // the task listeners, not through this catch.
                val userDocumentRef = userCollectionRef.document(uid!!)

                // This update has no listeners, so its outcome is neither logged nor awaited. Only
                // the coins update below has success and failure handlers.
                userDocumentRef.update("lastDebitedAt", Date())

                // Writes the clamped total worked out locally, not a value read back from
                // Firestore.
                userDocumentRef.update("coins", newCoins)
                    .addOnSuccessListener {
                        Log.e("CoinsUpdated", "Coins updated successfully")
                        Log.e("CoinsDebited", """$debitAmount""")
                    }
                    .addOnFailureListener { exception ->
                        Log.e("CoinsUpdated", "Coins update Failed with", exception)
                        // A failure reaches the user only as a short Toast. The local coin total
                        // changed above stays changed.
                        Toast.makeText(context, "Coins update Failed", Toast.LENGTH_SHORT).show()
                    }
            } catch (e: Exception) {
                Log.e("UserRepository", "Error fetching user", e)
                Toast.makeText(context, "Error fetching user", Toast.LENGTH_SHORT).show()
            }
        }

    }else{
        Toast.makeText(context, "User is null", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Counts correct, wrong and skipped answers in one pass. A null selectedAnswer counts as skipped;
 * otherwise the answer's correct flag decides. For example, 10 attempts with 6 right, 3 wrong and
 * 1 untouched give correct 6, wrong 3 and skipped 1. An empty list gives all zeros.
 */
private fun getQuestionAttemptResults(question_attempts: List<QuestionAttempt>): AttemptResults {
    var correct_answers = 0
    var wrong_answers = 0
    var skipped_questions = 0

    for (question_attempt in question_attempts) {
        //null specifies user did not answer question
        val selectedAnswer = question_attempt.selectedAnswer
        if (selectedAnswer != null) {
            if (selectedAnswer.correct) {
                correct_answers++
                println("User got it right")
            } else {
                wrong_answers++
                println("User got it wrong")
            }
        } else {
            skipped_questions++
            println("User skipped question")
        }
    }
    return AttemptResults(
        correct = correct_answers,
        skipped = skipped_questions,
        wrong = wrong_answers
    )
}

/**
 * Turns the attempts into a whole-number score of about 100 at most. No correct answer gives 0.
 * All answers correct gives exactly 100, with no time part added. Otherwise the share of correct
 * answers is scaled to 90, and up to 10 is added in proportion to the milliseconds in timeTaken
 * out of 300000. toInt then cuts the sum down to an integer.
 */
private fun getAccuracy(question_attempts: List<QuestionAttempt>, timeTaken: MutableState<Long>): Int {
    val correct_answer = getQuestionAttemptResults(question_attempts).correct.toDouble()
    // An empty list would give 0.0 / 0.0 here. With no correct answers, though, the branch below
    // sets the result to 0 and this ratio is not used.
    val resultRatio: Double = correct_answer / question_attempts.size.toDouble()
    var result: Double = 0.0
    var timeResult: Double = 0.0

    if ( correct_answer != 0.0) {
        // The time taken to complete in milliseconds (5 minutes = 300000 ms)
        val maxTimeInMillis = 300000.0
        // Assuming resultRatio is already a value between 0 and 1 representing correct/total
        val accuracyWeight = 0.9

        if (resultRatio == 1.0) {
            // If all questions are correct, accuracy is 100%
          result = resultRatio * 100.00
        }else{
            // Time-based bonus of up to 10%
            timeResult = (getLongState(timeTaken) / maxTimeInMillis) * 10.0
            // Example: 5 of 10 right with 150000 in timeTaken gives resultRatio 0.5. That makes
            // result 0.5 × 90 = 45 and timeResult 150000 / 300000 × 10 = 5, so 50 is returned.
            result = resultRatio * (accuracyWeight * 100)
        }
    } else {
        // If no questions were correct, accuracy is 0%
        result = 0.0
    }
    println(("correct_an: $correct_answer"))
    println("question_attempts: ${question_attempts.size}")
    println("timeResult: ${(timeResult)}")
    println("resultRatio: ${(resultRatio)}")
    println("result: ${(result)}")

    println("timeResult: ${(timeResult)}")

    // toInt truncates toward zero, so a sum such as 49.9 gives 49, not 50.
    return ((result + timeResult).toInt())
}




/**
 * Works out the new average accuracy for a topic from the stored Stat and this attempt. With no
 * earlier average, or an earlier average of 0, it returns this attempt's accuracy. Otherwise it
 * gives the two equal weight: an earlier 80 and a new 61 give (80 + 61) / 2 = 70.5, cut to 70.
 * attempt must be non-null in the first and last branches.
 */
private fun getStatAccuracy(previousStats: Stat?, attempt: Attempt?): Int {
    // The `?: null` leaves the value as it is, so this tests whether currentAverageAccuracy is
    // null, which includes previousStats itself being null.
    return if ((previousStats?.currentAverageAccuracy ?: null) == null) {
        attempt!!.accuraccy
    }else if (previousStats?.currentAverageAccuracy ?: null != 0) {
        //add previous stats to current stats before dividing to get average accuracy
        return ((previousStats!!.currentAverageAccuracy!!.toDouble() + (attempt?.accuraccy ?: 0)) / 2).toInt()
    } else {
        // return  current attempt accuracy as average accuracy if previous stats is 0
        attempt!!.accuraccy
    }
}


/**
 * Builds a fresh Stat for the topic from this attempt and the previous Stat, then writes it under
 * All_User_Stats/{uid}/AllStats/{topic id}. The document key is the topic id and set replaces the
 * whole document, so each user has one stat document per topic, overwritten after every attempt.
 * For example, an earlier totalTime of 400000 ms plus this attempt's 180000 ms stores 580000 ms.
 */
private fun saveUserStat(firestore: FirebaseFirestore, auth: FirebaseAuth, user: FirebaseUser?,topic: Topic, userStats: Stat?, userAttempt: Attempt){
    val statsCollectionRef = firestore.collection("All_Apps").document("Material_Engineering_Quiz").collection("All_User_Stats")
    val userStatsCollectionRef = statsCollectionRef.document(auth.currentUser?.uid?: "").collection("AllStats")
    // A random id from the collection fills the Stat's id field. The write below uses topic.id as
    // the document key, so the stored id and the key differ.
    val statsId = userStatsCollectionRef.document().id // Generate unique ID for the stat
    // lastAverageAccuracy keeps the previous current average, and it is null when there was no
    // earlier Stat.
    val userStat = Stat(
        id = statsId,
        userId = user?.uid,
        topicId = topic.id,
        topicTitle = topic.title,
        chapterId = topic.chapterId,
        currentAverageAccuracy = getStatAccuracy(previousStats = userStats, attempt = userAttempt),
        lastAverageAccuracy = userStats?.currentAverageAccuracy,
        totalTime = (userAttempt.timeTaken?:0L) + (userStats?.totalTime?:0L),
        lastAttempt = userAttempt,
        statTopic = topic,
        createdAt = Date(),
        updatedAt = Date()

    )

    // Success and failure are only logged, and publishResult does not wait for this write.
    userStatsCollectionRef.document(topic.id).set(userStat)
        .addOnSuccessListener {
            Log.d("user_stat", "User Stat document created successfully")
        }
        .addOnFailureListener { e ->
            Log.e("user_stat", "User Stat Error creating attempt document", e)
        }
}

/**
 * Stores one finished quiz. It raises publishingResult, builds the Attempt with a fresh id and
 * writes it to the Attempts collection. Only after that write succeeds does it debit coins, save
 * the topic Stat and write a QuestionAttempt copy linked to the Attempt id. The callbacks and the
 * switch to "quiz_result" come once every QuestionAttempt write has succeeded. If the Attempt
 * write fails, only a log entry is made and publishingResult stays true.
 */
private fun publishResult(
    publishingResult: MutableState<Boolean>,
    firestore: FirebaseFirestore,
    user: FirebaseUser?,
    topic: Topic,
    questionAttempts: List<QuestionAttempt>,
    remainingTime: MutableState<Long>,
    coroutineScope: CoroutineScope,
    context: Context,
    auth: FirebaseAuth,
    stat: Stat?,
    onAttemptChange: (Attempt) -> Unit,
    onQuestionAttemptChange: (List<QuestionAttempt>) -> Unit,
    onScreenChangeValue: (String) -> Unit
) {
    // Counts the QuestionAttempt writes that have succeeded. Task listeners added without an
    // executor run on the main thread, so the increments happen one at a time.
    var count = 0
    // Save attempt to firestore
    publishingResult.value = true
    // This is only a collection reference; nothing is read or written until set is called below.
    val attemptRef =
        firestore.collection("All_Apps").document("Material_Engineering_Quiz").collection("Attempts")

    // Time taken out of the 300000 ms limit
    val attemptTime = if (getLongState(remainingTime) > 0) {
        // Elapsed time is the 300000 ms limit minus what is left, e.g. 120000 ms left gives 180000
        // ms taken. If no time is left, the whole 300000 ms is stored.
        300000L - getLongState(remainingTime)
    } else 300000L
    // getQuestionAttemptResults is called four times here over the same list. skipped_answers is
    // the size minus correct and wrong, so 10 attempts with 6 correct and 3 wrong give 1.
    // accuraccy reads remainingTime as it stands at this moment.
    val attempt = Attempt(
        id = attemptRef.document().id,
        userId = user?.uid,
        chapterId = topic.chapterId,
        topicId = topic.id,
        topicTitle = topic.title,
        accuraccy = getAccuracy(questionAttempts, remainingTime),
        timeTaken = attemptTime,
        correct_answers = getQuestionAttemptResults(questionAttempts).correct,
        skipped_answers = questionAttempts.size - (getQuestionAttemptResults(questionAttempts).correct +
                getQuestionAttemptResults(questionAttempts).wrong),
        wrong_answers = getQuestionAttemptResults(questionAttempts).wrong,
        active = true,
        calculation = false,
        createdAt = Date(),
        updatedAt = Date()
    )
    // attempt.id is the id generated above, so the document key and the stored id match.
    attemptRef.document(attempt.id!!).set(attempt)
        .addOnSuccessListener {
            Log.d("attempt", "Attempt document created successfully")
            // getAccuracy is evaluated again here, reading remainingTime as it is when this
            // listener runs. That score sets the coin debit.
            debitUserCoins(coroutineScope, context, getAccuracy(questionAttempts, remainingTime))
            // The Stat write and the QuestionAttempt writes below start one after another, and
            // none of them waits for another.
            saveUserStat(firestore, auth, user, topic, stat, attempt)

            for (questionAttempt in questionAttempts) {
                val questionAttemptRef = firestore.collection("All_Apps")
                    .document("Material_Engineering_Quiz").collection("QuestionAttempts")

                // copy gives each stored object a new id, the user id and the Attempt id, and
                // keeps the selected answer and other fields of the original. The caller's objects
                // are not reassigned.
                val updatedQuestionAttempt =
                    questionAttempt.copy(
                        id = questionAttemptRef.document().id,
                        userId = user?.uid,
                        attemptId = attempt.id,
                        createdAt = Date(),
                        updatedAt = Date()
                    )

                // The stored id and the document key come from the same generated id.
                questionAttemptRef.document(updatedQuestionAttempt.id!!)
                    .set(updatedQuestionAttempt)
                    .addOnSuccessListener {
                        Log.d("q_attempt", "Question Attempt document created successfully")
                        // With 10 attempts, the tenth success brings count to 10 and starts the
                        // hand-off below. A failed write does not count, so after any failure the
                        // hand-off is not reached. An empty list starts no writes and also never
                        // reaches it.
                        count++

                        if (count == questionAttempts.size) {
                            // The flag is cleared before the callbacks, which enables the buttons
                            // again. The callbacks receive the Attempt built above and the
                            // caller's original list, not the stored copies.
                            publishingResult.value = false
                            onAttemptChange(attempt)
                            onQuestionAttemptChange(questionAttempts)
                            onScreenChangeValue("quiz_result")
                            Log.d("q_attempt_all", "All Question Attempt document created successfully")
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.e("q_attempt", "Question Error creating attempt document", e)
                    }

            }

        }
        .addOnFailureListener { e -> Log.e("HomeScreen", "Error creating user document", e) }

}

/**
 * Shared entry for the Submit button and for the countdown reaching zero; it passes every argument
 * unchanged to publishResult. Each caller checks publishingResult itself: the button through
 * enabled, the countdown through its if.
 */
private fun submitQuiz(
    publishingResult: MutableState<Boolean>,
    firestore: FirebaseFirestore,
    user: FirebaseUser?,
    selectedTopic: Topic,
    questionAttempts: List<QuestionAttempt>,
    remainingTime: MutableState<Long>,
    coroutineScope: CoroutineScope,
    context: Context,
    auth: FirebaseAuth,
    stat: Stat?,
    onAttemptChange: (Attempt) -> Unit,
    onQuestionAttemptChange: (List<QuestionAttempt>) -> Unit,
    onScreenChangeValue: (String) -> Unit
) {
    publishResult(
        publishingResult,
        firestore,
        user,
        selectedTopic,
        questionAttempts,
        remainingTime,
        coroutineScope,
        context,
        auth,
        stat,
        onAttemptChange,
        onQuestionAttemptChange,
        onScreenChangeValue
    )
}

private fun MutableIntState.update(value: Int) {
    intValue = value
}

private fun State<Float>.getIntervalOfSecond(): Float = value

private fun State<String>.getTime(): String = value

@Composable
private fun reloadQuizScreen(
    currentScreenValue: (String) -> Unit,
    selectedTopic: Topic,
    questionAttempts: List<QuestionAttempt>,
    isQuitQuizValueChange: (Boolean) -> Unit,
    stat: Stat,
    onAttemptChange: (Attempt) -> Unit,
    onQuestionAttemptChange: (List<QuestionAttempt>) -> Unit
) {
    MainQuizScreen(
        currentScreenValue,
        selectedTopic,
        questionAttempts,
        isQuitQuizValueChange,
        stat,
        onAttemptChange,
        onQuestionAttemptChange
    )
}
