/*
 * Plays whole quizzes under Robolectric, from the topic tap on Home through the countdown, the
 * questions, the results and what follows them. startQuiz brings the device online and opens
 * GamePlayActivity. countdown stops the compose clock and moves it 3 s. answer picks each option
 * from the topic's stored questions and answers, moves the clock, submits, and lets the clock run
 * again. tap clicks a node and lets one frame pass. Outcomes are read back through query, coins()
 * and reminders() and compared with the expected scores and costs.
 */
package com.lorlenor.materialengineering

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorlenor.materialengineering.gameplay.GamePlayActivity
import com.lorlenor.materialengineering.models.Answer
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.Question
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.lorlenor.materialengineering.models.Stat
import com.lorlenor.materialengineering.notification.NotificationWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPausedLooper
import java.util.concurrent.TimeUnit

/**
 * The quiz from MainActivity: a tap on the "Crystal Structures" row on Home, the
 * countdown, 10 questions answered by a pattern, the results, review and exit. The countdown and
 * the 5-minute clock run on the compose test clock ([compose.mainClock]), which the test moves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class QuizTest {
    /**
     * Empty, because TestDevice launches the activities; the rule finds their compositions and
     * owns the clock the quiz runs on.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Leaves no Compose work pending for the next test in this JVM. */
    @After
    fun settle() = compose.waitForIdle()

    /**
     * The topic every test plays; its questions and answers are read from Firestore by this id.
     */
    private val topicId = "topic-crystal-structures"
    private val app get() = TestDevice.app
    /**
     * Read on each use, because the user exists only once the app has signed in.
     */
    private val uid get() = FirebaseAuth.getInstance().currentUser!!.uid

    @Test
    fun answeredQuizSavesAttemptQuestionAttemptsAndStatAndDebitsCoins() {
        val game = startQuiz()
        // the banner: the AdMob stand-in's placeholder at the 320 x 50 dp banner size
        val banner = views(game.window.decorView).filterIsInstance<AdView>().single()
        // At xhdpi (density 2.0), the 50 dp banner is 100 px high.
        assertEquals((50 * app.resources.displayMetrics.density).toInt(), banner.height)
        assertNotNull(banner.adUnitId)
        // 5 right, 3 wrong and 2 skipped; 120 s pass, so the clock reads 03:00 before submitting.
        answer("cccccwww--", seconds = 120, clockBeforeSubmit = "03:00")
        compose.onNodeWithText(app.getString(R.string.results_str)).assertExists()

        // 5 of 10 right with 3:00 left: 0.5 * 90 + 180000 / 300000 * 10 = 51
        val attempt = attempts().single()
        assertEquals(listOf(uid, topicId, "Crystal Structures", "chapter-structure-of-materials"),
            listOf(attempt.userId, attempt.topicId, attempt.topicTitle, attempt.chapterId))
        // timeTaken is 120 s in milliseconds, and 5 + 3 + 2 = 10 questions.
        assertEquals(listOf(51, 120000L, 5, 3, 2, true, false),
            listOf(attempt.accuraccy, attempt.timeTaken, attempt.correct_answers, attempt.wrong_answers,
                attempt.skipped_answers, attempt.active, attempt.calculation))
        assertNotNull(attempt.createdAt)

        val questionAttempts = query("QuestionAttempts", "attemptId", attempt.id!!).toObjects(QuestionAttempt::class.java)
        // One question attempt per question, each for a different question.
        assertEquals(10, questionAttempts.map { it.question!!.id }.distinct().size)
        assertTrue(questionAttempts.all { it.userId == uid && it.answers!!.size == 4 })
        // A skipped question has no selected answer, so it is counted under null.
        assertEquals(mapOf(true to 5, false to 3, null to 2), questionAttempts.groupingBy { it.selectedAnswer?.correct }.eachCount())

        val stat = TestDevice.document("All_User_Stats/$uid/AllStats/$topicId").toObject(Stat::class.java)!!
        // The topic's first stat has no earlier average, so lastAverageAccuracy is null.
        assertEquals(listOf(51, null, 120000L, attempt.id, topicId, uid),
            listOf(stat.currentAverageAccuracy, stat.lastAverageAccuracy, stat.totalTime, stat.lastAttempt?.id,
                stat.statTopic?.id, stat.userId))
        // a score of 21..60 costs 25 of the 100 coins
        assertEquals(75, coins())
    }

    @Test
    fun quitDialogCancelClosesAndQuitLeavesWithoutSavingOrReminderWhenNotificationsAreDenied() {
        // Notifications are denied, so quitting must not schedule a reminder.
        val game = startQuiz(notifications = false)
        // Next and Prev move between questions.
        tap(app.getString(R.string.next_str))
        compose.onNodeWithText("Question 2").assertExists()
        tap(app.getString(R.string.prev_str))
        compose.onNodeWithText("Question 1").assertExists()

        tap(app.getString(R.string.quit_str))
        // Cancel closes the quit dialog and the quiz stays open.
        tap(app.getString(R.string.cancel_str))
        compose.onNodeWithText(app.getString(R.string.quit_description_str)).assertDoesNotExist()
        assertFalse(game.isFinishing)

        tap(app.getString(R.string.quit_str))
        // The dialog's own Quit, told apart from the bar's Quit by an ancestor that also holds the
        // dialog text.
        tap(app.getString(R.string.quit_str), hasAnyAncestor(hasAnyDescendant(hasText(app.getString(R.string.quit_description_str)))))
        assertTrue(game.isFinishing)
        // Quitting saves no attempt and, with notifications denied, schedules no reminder.
        assertTrue(attempts().isEmpty())
        assertTrue(reminders().isEmpty())
    }

    @Test
    fun reachingZeroSubmitsTheQuizWithTheWholeFiveMinutesTaken() {
        startQuiz()
        // Only the first answer is right; all 300 s pass, and the clock reaching zero submits by
        // itself.
        answer("c---------", seconds = 300, submit = false)
        compose.onNodeWithText(app.getString(R.string.results_str)).assertExists()

        // 1 of 10 right with no time left: 0.1 * 90 = 9, no time bonus
        val attempt = attempts().single()
        // timeTaken is the whole 300 s.
        assertEquals(listOf<Any?>(9, 300000L, 1, 0, 9),
            listOf(attempt.accuraccy, attempt.timeTaken, attempt.correct_answers, attempt.wrong_answers, attempt.skipped_answers))
    }

    @Test
    fun resultsShareAndExitScheduleTheReminderThatOpeningAQuizCancels() {
        val game = startQuiz()
        answer("cccccccccc")
        // a perfect score is 100 with no time bonus
        compose.onNodeWithText("100%").assertExists()
        compose.onNodeWithText(app.getString(R.string.did_awesome)).assertExists()

        // Clicked through semantics; the app starts a chooser that wraps the send intent in
        // EXTRA_INTENT.
        compose.onNode(hasContentDescription("Share") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("100% on the topic: Crystal Structures"))

        // Quit on the results screen leaves the quiz and, with notifications allowed, schedules
        // the reminder.
        tap(app.getString(R.string.quit_str))
        compose.waitForIdle()
        assertTrue(game.isFinishing)
        val reminder = reminders().single()
        // Repeats every 12 hours, which is 43,200,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(12), reminder.periodicityInfo!!.repeatIntervalMillis)

        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        // WorkManager runs a periodic request's first period at once: startWork on the main
        // thread, doWork in the background
        val looper = Shadow.extract<ShadowPausedLooper>(Looper.getMainLooper())
        // The main looper is paused, so it is polled and idled by hand to let the background work
        // post back. The loop stops once the notification is posted and the work is ENQUEUED again
        // for its next period, after at most 600 rounds.
        var polls = 0
        while ((notifications.allNotifications.isEmpty() || reminders().single().state != WorkInfo.State.ENQUEUED) && polls++ < 600) {
            looper.poll(100)
            looper.idle()
        }
        val notification = notifications.allNotifications.single()
        // Posted on its own channel, which now exists.
        assertEquals("scheduled_notification_channel", notification.channelId)
        assertNotNull(manager.getNotificationChannel("scheduled_notification_channel"))
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)

        // Home is still beneath the finished quiz; opening the topic again cancels the pending
        // reminder.
        tap("Crystal Structures")
        TestDevice.follow(GamePlayActivity::class.java)
        compose.waitForIdle()
        assertEquals(WorkInfo.State.CANCELLED, reminders().single().state)
    }

    @Test
    fun reviewDebitsTheCoinsAndListsEachAnswerMarked() {
        startQuiz()
        // 7 right, 2 wrong and 1 skipped, submitted at once.
        answer("cccccccww-")
        // 7 of 10 right in no time: 0.7 * 90 + 10 = 73, which costs 15
        assertEquals(85, coins())
        // Time of the quiz's debit, so the review's later debit can be told apart.
        val debitedAt = TestDevice.document("AllUsers/$uid").getDate("lastDebitedAt")!!

        // The review button's text ends with its cost after " . ".
        tap("${app.getString(R.string.review_answers_str)} . 15")
        // 85 - 15 = 70.
        assertEquals(70, coins())
        assertTrue(TestDevice.document("AllUsers/$uid").getDate("lastDebitedAt")!!.after(debitedAt))
        // each label also heads its count on the results card
        for ((label, count) in listOf(R.string.correct_str to 7, R.string.wrong_str to 2, R.string.skipped_str to 1)) {
            // For example, 7 correct gives 8 nodes: 7 marked answers plus the label on the results
            // card.
            assertEquals(1 + count, compose.onAllNodes(hasText(app.getString(label)), useUnmergedTree = true).fetchSemanticsNodes().size)
        }
        // Every question of the quiz is listed in the review.
        for (questionAttempt in query("QuestionAttempts", "userId", uid).toObjects(QuestionAttempt::class.java)) {
            compose.onNodeWithText(questionAttempt.question!!.description!!).assertExists()
        }
    }

    @Test
    fun scoringAccuracyStatAverageAndDebitOverThreeQuizzesThenGoAgainWithNoCoins() {
        startQuiz()
        val seen = mutableListOf<List<Any?>>()
        // Pattern and seconds for each quiz; after the first quiz, Go again and a new countdown
        // start the next one.
        for ((pattern, seconds) in listOf("wwwwwwwwww" to 0L, "ccccccwww-" to 150L, "c---------" to 0L)) {
            if (seen.isNotEmpty()) {
                tap(app.getString(R.string.go_again))
                countdown()
            }
            answer(pattern, seconds)
            val stat = TestDevice.document("All_User_Stats/$uid/AllStats/$topicId").toObject(Stat::class.java)!!
            // For each quiz: the last attempt's accuracy, the current and last averages, and the
            // coins left.
            seen += listOf(stat.lastAttempt!!.accuraccy, stat.currentAverageAccuracy, stat.lastAverageAccuracy, coins())
        }
        assertEquals(
            listOf(
                // none right: 0, no time bonus; no earlier average; a score up to 20 costs 50
                listOf(0, 0, null, 50),
                // 6 right with 2:30 left: 54 + 5; the earlier average was 0, so it is replaced; 21..60 costs 25
                listOf(59, 59, 0, 25),
                // 1 right in no time: 9 + 10; averaged with 59; 50 more than the 25 left ends at 0
                listOf(19, 39, 59, 0)
            ), seen
        )
        // Three attempts are stored, in the order they were played.
        assertEquals(listOf(0, 59, 19), attempts().sortedBy { it.createdAt }.map { it.accuraccy })

        // With 0 coins, Go again shows the coins dialog and no countdown.
        tap(app.getString(R.string.go_again))
        compose.onNodeWithText(app.getString(R.string.more_coins)).assertExists()
        compose.onNodeWithText(app.getString(R.string.countdown_intro_str)).assertDoesNotExist()
    }

    /**
     * Starts the app (online, notifications allowed or not), taps the topic on Home and waits out
     * the 3-second countdown; the clock then stands still until the test moves it.
     */
    private fun startQuiz(notifications: Boolean = true): GamePlayActivity {
        // Gives the default network internet capability, so the network check lets the quiz open.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        if (notifications) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestDevice.startHome()
        compose.waitForIdle()
        // Intents started so far are dropped, so follow reads the quiz intent next.
        shadowOf(app).clearNextStartedActivities()
        tap("Crystal Structures")
        val game = TestDevice.follow(GamePlayActivity::class.java)
        countdown()
        return game
    }

    private fun countdown() {
        compose.waitForIdle()
        compose.onNodeWithText(app.getString(R.string.countdown_intro_str)).assertExists()
        // From here on the quiz's countdown and 5-minute clock move only when the test moves them.
        compose.mainClock.autoAdvance = false
        // Three seconds end the countdown, and the first question shows with the full 05:00.
        compose.mainClock.advanceTimeBy(3000)
        compose.onNodeWithText("Question 1").assertExists()
        compose.onNodeWithText("05:00").assertExists()
    }

    /**
     * Answers the 10 questions shown by [pattern] ('c' right, 'w' wrong, '-' skipped), lets
     * [seconds] pass and, if [submit], submits; the results follow.
     */
    private fun answer(pattern: String, seconds: Long = 0, clockBeforeSubmit: String? = null, submit: Boolean = true) {
        // Read from Firestore to find which question is on screen and which option to tap.
        val questions = query("Questions", "topicId", topicId).toObjects(Question::class.java)
        val answers = query("Answers", "topicId", topicId).toObjects(Answer::class.java)
        // For each letter, the question on screen is the one whose description is currently
        // present.
        pattern.forEachIndexed { i, kind ->
            val question = questions.single { compose.onAllNodes(hasText(it.description!!)).fetchSemanticsNodes().isNotEmpty() }
            if (kind != '-') {
                // The first answer to that question that is right for 'c' or wrong for 'w'.
                val option = answers.first { it.questionId == question.id && it.correct == (kind == 'c') }
                // Only options under the shown question's card can match.
                tap(option.description!!, hasAnyAncestor(hasAnyDescendant(hasText(question.description!!))))
            }
            // The tenth question gets no Next tap, so the pattern must be 10 letters long.
            if (i < 9) tap(app.getString(R.string.next_str))
        }
        // With the clock paused, 120 seconds move the display from 05:00 to 03:00.
        compose.mainClock.advanceTimeBy(seconds * 1000)
        clockBeforeSubmit?.let { compose.onNodeWithText(it).assertExists() }
        // Without a submit, only the clock reaching zero brings up the results.
        if (submit) tap(app.getString(R.string.submit_str))
        TestDevice.idle()
        // The clock runs on its own again so the results screen can settle.
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
    }

    /** Taps the clickable node showing [text] and lets a frame pass. */
    private fun tap(text: String, within: SemanticsMatcher = hasClickAction()) {
        // Sent as a semantics click; one frame is then moved on the clock, which may be paused, so
        // the change is drawn.
        compose.onNode(hasText(text) and hasClickAction() and within).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
    }

    /**
     * Idles so the query Task is complete before its result is read.
     */
    private fun query(collection: String, field: String, value: String) =
        FirebaseFirestore.getInstance().collection("${TestDevice.ROOT}/$collection").whereEqualTo(field, value).get()
            .also { TestDevice.idle() }.result

    private fun attempts() = query("Attempts", "userId", uid).toObjects(Attempt::class.java)

    /**
     * Coins are stored as Long.
     */
    private fun coins() = (TestDevice.document("AllUsers/$uid").get("coins") as Long).toInt()

    /**
     * Reminders are found by a tag equal to the worker's class name.
     */
    private fun reminders() = WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorker::class.java.name).get()

    /**
     * The view and all its descendants, depth-first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
