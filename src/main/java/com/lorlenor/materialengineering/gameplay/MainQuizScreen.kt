package com.lorlenor.materialengineering.gameplay

import android.util.Log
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
import com.lorlenor.materialengineering.models.CustomAppDialog
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.delay
import kotlin.math.max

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
    val context = LocalContext.current
    val auth = Firebase.auth
    val currentUser = auth.currentUser
    val firestore = FirebaseFirestore.getInstance()
    val coroutineScope = rememberCoroutineScope()

    val isDarkTheme = isSystemInDarkTheme()

    // 1f means the full time remains; the bar empties toward 0f as time runs out.
    var progress by remember { mutableStateOf(1f) } // Start full (100%)
    val durationMillis = 5 * 60 * 1000L // 5 minutes
    val interval = 1000L // Update every second
    var remainingTimeMillis by remember { mutableStateOf(durationMillis) }

    val openQuitDialog = remember { mutableStateOf(false) }

    val publishingResult = remember { mutableStateOf(false) }
    var counter by remember { mutableIntStateOf(0) }

    // Prefs is built again on every recomposition; only the one-time effect below writes to it.
    val prefs = Prefs(context)

    Log.e("QuestionAttemptSize", question_attempts.size.toString())

    // Keyed on a constant, so the countdown starts once when the screen enters composition and is
    // not restarted by recomposition. The effect is cancelled when the screen leaves composition.
    LaunchedEffect(true) {
        // Written once when the quiz screen starts, before the countdown loop begins.
        prefs.setUserInteractionPrefs(true)
        // Each tick removes 1000 / 300000 of the bar, so 300 ticks take progress from 1 to about
        // 0. Floating-point subtraction may leave a tiny positive remainder, which costs one extra
        // tick. remainingTimeMillis can then drop below zero, and the formatter clamps that case.
        while (progress > 0) {
            delay(interval)
            // progress and remainingTimeMillis are lowered in the same tick, so the bar and the
            // clock text stay in step.
            progress -= interval.toFloat() / durationMillis
            remainingTimeMillis -= interval
        }
        // Timer finished
    }

    // Animate progress smoothly
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(easing = LinearEasing, durationMillis = 1000),
        label = "Progress Animation"
    )

    // Format the remaining time in MM:SS format
    val timeText by remember(remainingTimeMillis) {
        derivedStateOf {
            // Clamped at zero so an overshooting final tick never prints negative minutes or
            // seconds. For example, 125000 ms gives 125 seconds, shown as "02:05".
            val secondsTotal = max(0L, remainingTimeMillis) / 1000
            val minutes = secondsTotal / 60
            val seconds = secondsTotal % 60
            "%02d:%02d".format(minutes, seconds)
        }
    }

    // The dialog buttons are wired in a reversed way. The positive action only closes the dialog.
    // The negative action also reports quitQuizValueChanged(true).
    if (openQuitDialog.value) {
        CustomAppDialog(
            title = stringResource(R.string.confirm_action_str),
            message = stringResource(R.string.quit_description_str),
            negativeActionText = stringResource(R.string.cancel_str),
            positiveActionText = stringResource(R.string.quit_str),
            onDismissRequested = {
                openQuitDialog.value = false
            },
            onPositiveActionTaken = {
                Log.d("CustomDialog", "Positive button clicked")
                openQuitDialog.value = false
            },
            onNegativeActionTaken = ({
                Log.d("CustomDialog", "Negative button clicked")
                openQuitDialog.value = false
                // Closing the dialog before reporting the quit means it will not reappear if this
                // composable recomposes before it is removed.
                quitQuizValueChanged(true)
            })
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    )
    {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        )
        {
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
                    // The topic title is joined to a literal prefix rather than a string resource,
                    // so it is not localised.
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
                            val searchBarLeadingIcon = painterResource(id = R.drawable.round_access_time_24)
                            Icon(
                                painter = searchBarLeadingIcon,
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
                                    getTimeIndicationColor(isDarkTheme)
                                ),
                            )
                            LinearProgressIndicator(
                                progress = { animatedProgress },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 5.dp)
                                    .height(6.dp),
                                color = colorResource(
                                    id =
                                    getTimeIndicationColor(isDarkTheme)
                                ), // Progress color
                                trackColor = colorResource(
                                    id =
                                    if (isSystemInDarkTheme()) R.color.linear_progress_track_color_dark else R.color.linear_progress_track_color_light
                                ), // Track color
                                strokeCap = StrokeCap.Round // Rounded edges
                            )
                        }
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
                            Text(
                                text = timeText,
                                color = colorResource(
                                    id =
                                    getTimeIndicationColor(isDarkTheme)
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
                        // counter is zero-based, so one is added for display.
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
                            // Incrementing and then decrementing leaves counter unchanged, so the
                            // selection lands on the question currently shown. Both writes go
                            // through the mutable int state, so recomposition is requested even
                            // though the final value matches the starting one.
                            counter = counter + 1
                            counter = counter - 1
                            // selectedAnswer is assigned straight onto the list element rather
                            // than through questionAttemptsChanged. The blue highlight depends on
                            // that field being read during a recomposition. Answers are indexed by
                            // a fixed position, so this option requires the answers list to hold
                            // at least one entry. With fewer entries, get throws instead of
                            // yielding null, because only the list reference itself is null-safe.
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
                            // Same selection step as the first option, for index 1. The answers
                            // list must hold at least two entries.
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
                            // Same selection step for index 2. The answers list must hold at least
                            // three entries.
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
                            // Same selection step for index 3. The answers list must hold at least
                            // four entries.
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
        // weight(1f) makes this column take the height left over in the outer column, and Bottom
        // arrangement pins the ad and the buttons to the bottom of the screen.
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
                BannerAdView(
                    modifier = null,
                    adUnitId = "ca-app-pub-0000000000000000/0000000000"
                )
            }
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
                ){ Text(text = "Quit") }

                // Previous is hidden on the first question, which keeps counter from going below
                // 0.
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
                    ) { Text(text = "Previous") }
                }

                // Next is offered only while counter is below 9, so counter stays within 0..9. At
                // 9 the Submit button takes its place. This bound, the "of 10" label and the size
                // of question_attempts have to agree.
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
                    ) { Text(text = "Next") }
                } else {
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
                        Text(
                            text = stringResource(R.string.submit_str),
                            color = colorResource(id = R.color.white),
                            fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                        )
                        // The dots are shown beside the label while the result is being published.
                        if (publishingResult.value) {
                            DotsProgressIndicator(
                                dotColor = colorResource(id = R.color.white)
                            )
                        }
                    }
                }
            }
        }
    }
}
