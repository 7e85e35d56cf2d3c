/*
 * Runs one quiz session for the topic passed in the launching intent. It loads questions, answers
 * and the user's topic stats through GamePlayViewModel, then moves from a loading screen to a
 * countdown, the quiz itself and a result screen. A single string in Compose state selects which
 * screen is shown. Child screens report back through callbacks that set that string, the finished
 * attempt, the completed question list and an exit flag. Leaving the quiz may schedule a repeating
 * notification before finishing, and every finish then tries to show an interstitial ad.
 */
package com.lorlenor.materialengineering.gameplay

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.material3.Scaffold
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.compose.rememberNavController
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.admob_ads.AdManager
import com.lorlenor.materialengineering.models.Answer
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.Question
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.notification.cancelNotification
import com.lorlenor.materialengineering.notification.scheduleRepeatingNotification
import com.lorlenor.materialengineering.ui.theme.PowerElectronicsTheme
import com.lorlenor.pow.QuizResultScreen
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.google.android.gms.ads.MobileAds
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth

class GamePlayActivity : ComponentActivity() {
    private lateinit var auth: FirebaseAuth
    /**
     * The viewModels delegate scopes the view model to this activity, so its flows outlive
     * recompositions of the content below.
     */
    private val gamePlayViewModel by viewModels<GamePlayViewModel>()

    val TAG = "SignIn"

    override fun onCreate(savedInstanceState: Bundle?) {

        installSplashScreen()
        super.onCreate(savedInstanceState)
        auth = Firebase.auth
        MobileAds.initialize(this) {}
        // Loading the interstitial here gives it the whole session to become ready before finish()
        // asks to show it.
        AdManager.loadInterstitialAd(this)
        // Access data from the intent
        val selectedTopic: Topic? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 added the typed getParcelableExtra overload; older versions fall back to the
            // untyped call with the type inferred from Topic?.
            intent.getParcelableExtra("selectedTopic", Topic::class.java)
        } else {
            intent.getParcelableExtra("selectedTopic")
        }

        enableEdgeToEdge()
        setContent {

            PowerElectronicsTheme {
                // The topic is force-unwrapped below, so callers must always put a Topic under
                // "selectedTopic" or composing this content throws.
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    GamePlayContentView(
                        topic = selectedTopic!!,
                        modifier = Modifier.padding(innerPadding)
                    )
                }
            }
        }
    }

    /**
     * The ad is requested after super.finish(), so it runs for every finish, including the one
     * triggered by the exit flag.
     */
    override fun finish() {
        super.finish()
        AdManager.showInterstitialAd(this@GamePlayActivity)
    }

    @Composable
    fun GamePlayContentView(
        topic: Topic,
        modifier: Modifier = Modifier
    ) {

        val context = LocalContext.current
        // These holders use remember, so they keep their values across recompositions while this
        // composition lives; the quiz and result screens share them through the callbacks.
        var currentQuizAttempt by remember { mutableStateOf(Attempt()) }
        val completedQuestionAttempt = remember { mutableStateListOf<QuestionAttempt>() }

        // The screen values in use are "quiz_loading", "quiz_count_down", "start_quiz" and
        // "quiz_result"; any other value shows nothing inside the Box.
        var currentScreen by remember {
            mutableStateOf("quiz_loading")
        }
        var exitApp by remember { mutableStateOf(false) }

        rememberNavController()
        val systemUiController = rememberSystemUiController()

        val backgroundColor =
            if (isSystemInDarkTheme()) colorResource(id = R.color.primary_bg_color_dark) else colorResource(
                id = R.color.primary_bg_color_light
            )
        val navigationBarColor =
            if (isSystemInDarkTheme()) colorResource(id = R.color.primary_bg_color_dark) else colorResource(
                id = R.color.primary_bg_color_light
            )

        systemUiController.setStatusBarColor(
            color = backgroundColor
        )
        systemUiController.setNavigationBarColor(
            color = navigationBarColor
        )

        val isQuestionsLoading by gamePlayViewModel.isQuestionsLoading.collectAsState()
        val questions by gamePlayViewModel.questions.collectAsState()
        val answers by gamePlayViewModel.answers.collectAsState()
        val isQuestionsLoadingSuccess by gamePlayViewModel.isQuestionsLoadingSuccess.collectAsState()
        val isAnswerLoadingSuccess by gamePlayViewModel.isAnswerLoadingSuccess.collectAsState()
        val isTopicStatLoadingSuccess by gamePlayViewModel.isTopicStatLoadingSuccess.collectAsState()
        val userTopicStat by gamePlayViewModel.userTopicStat.collectAsState()

        // The permission is read once, when the content is first composed. Below API 33 posting
        // notifications needs no runtime grant, so it is treated as enabled.
        val notificationEnabled =
            remember {
                mutableStateOf(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        PackageManager.PERMISSION_GRANTED ==
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.POST_NOTIFICATIONS
                                )
                    } else {
                        true
                    }
                )
            }


        val activity = LocalActivity.current
        val window = activity?.window
        // Keyed on the window, so it reruns only if the window changes; the navigation bar is
        // hidden and a swipe shows it for a short time.
        LaunchedEffect(key1 = window) {
            if (window != null) {
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                insetsController.hide(WindowInsetsCompat.Type.navigationBars())
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (isSystemInDarkTheme()) colorResource(id = R.color.primary_bg_color_dark) else colorResource(
                        id = R.color.primary_bg_color_light
                    )
                ),

            ) {
            // Runs once when the Box first composes. It clears any pending reminder and fetches
            // the user only when UserManager has none cached.
            LaunchedEffect(key1 = true) {
                cancelNotification(context)
                if (UserManager.user == null) gamePlayViewModel.fetchUser()
            }

            // After a child screen sets exitApp, this effect schedules the reminder, but only if
            // notifications are allowed, and then closes the activity; as an effect it runs once,
            // however often the content recomposes.
            if (exitApp) {
                LaunchedEffect(Unit) {
                    if (notificationEnabled.value) {
                        scheduleRepeatingNotification(context)
                    }
                    finish()
                }
            }

            // This check runs on every recomposition. The flags must stop being all true once the
            // quiz begins, or the screen would be forced back to the countdown. The timer callback
            // calls resetLoadingState just before it switches to "start_quiz".
            if (!isQuestionsLoading && isQuestionsLoadingSuccess
                && isAnswerLoadingSuccess && isTopicStatLoadingSuccess
            ) {
                currentScreen = "quiz_count_down"
            }

            if (currentScreen == "quiz_loading"){
                // The three fetches start together and only once while the loading screen is
                // shown, because the key is the constant true; their results arrive through the
                // collected flows above.
                LaunchedEffect(key1 = true) {
                    gamePlayViewModel.fetchQuestions(topic.id)
                    gamePlayViewModel.fetchTopicAnswers(topic.id)
                    gamePlayViewModel.fetchUserTopicStat(topic.id)
                }
                LoadingScreen()
            }

            if (currentScreen == "quiz_count_down"){
                TimerScreen(
                    onTimerEnd = {
                        currentScreen = "start_quiz"
                        gamePlayViewModel.resetLoadingState()
                        Log.e("Timer", "Timer ended")
                        Log.e("currentScreen", currentScreen)
                    }
                )
            }
            // The question list is built from whatever questions and answers the flows currently
            // hold, once each time the quiz screen is entered: it is remembered, so recomposition
            // keeps the same questions and selections. The quiz screen returns its results through
            // questionAttemptsChanged and attemptChanged.
            if (currentScreen == "start_quiz") {
                val questionAttempts = remember { getQuestionAttempts(questions, answers) }

                MainQuizScreen(
                    currentScreenValueChanged = { currentScreen = it },
                    quitQuizValueChanged = { exitApp = it },
                    selectedTopic = topic,
                    question_attempts = questionAttempts,
                    stat = userTopicStat,
                    questionAttemptsChanged = {
                        completedQuestionAttempt.clear()
                        completedQuestionAttempt.addAll(it)
                    },
                    attemptChanged = { currentQuizAttempt = it }
                )
            }

            // The result screen can set currentScreen to another value or set the exit flag
            // through its callbacks.
            if (currentScreen == "quiz_result") {
                QuizResultScreen(
                    currentScreenValueChanged = {
                        currentScreen = it
                    },
                    selectedTopic = topic,
                    question_attempts = completedQuestionAttempt,
                    attempt = currentQuizAttempt,
                    quitQuizValueChanged = { exitApp = it },
                )
            }

        }

    }

    /**
     * Scans every answer and keeps the ones whose questionId matches, in list order, with a cap of
     * four. For example, six matching answers give the first four. No match gives an empty list.
     */
    private fun getAnswersOptions(answers: List<Answer>, question: Question): List<Answer> {
        val answerList = mutableListOf<Answer>()
        for (answer in answers) {
            if (answer.questionId == question.id) {
                if (answerList.size < 4) {
                    answerList.add(answer)
                }
            }
        }
        return answerList
    }

    /**
     * Shuffles the questions and keeps at most ten. With 25 questions, ten random ones are used;
     * with 7, all seven appear in random order. Each question's options are shuffled too, so the
     * order of the source list never shows through.
     */
    private fun getQuestionAttempts(
        questions: List<Question>,
        answers: List<Answer>
    ): List<QuestionAttempt> {
        val questionAttempts = mutableListOf<QuestionAttempt>()
        val shuffledQuestions = questions.shuffled()
            .take(10)

        for (question in shuffledQuestions) {
            val questionAttempt = QuestionAttempt(
                question = question,
                answers = getAnswersOptions(answers, question).shuffled()
            )
            questionAttempts.add(questionAttempt)
        }

        return questionAttempts
    }

}
