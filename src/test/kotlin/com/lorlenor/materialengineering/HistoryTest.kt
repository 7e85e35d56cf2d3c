/*
 * Robolectric tests drive the History tab of the home activity, and the screens it opens, through
 * Compose semantics, checking what the signed-in user sees and what the coin buttons charge. Each
 * test first seeds documents under TestDevice.ROOT with attempt, questionAttempt and stat. It then
 * moves through the UI with openHistory, openStats, follow, tap and filter, and reads the visible
 * texts top to bottom with shown(). start() must run first, because every seeding helper reads
 * home, uid or crystal. Coin tests check both UserManager.user's in-memory coins and the AllUsers
 * document, and set db.reachable to false for the offline cases.
 */
package com.lorlenor.materialengineering

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorlenor.materialengineering.gameplay.GamePlayActivity
import com.lorlenor.materialengineering.history.AttemptDetailActivity
import com.lorlenor.materialengineering.history.stats.StatDetailActivity
import com.lorlenor.materialengineering.models.Answer
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.Prefs
import com.lorlenor.materialengineering.models.Question
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.lorlenor.materialengineering.models.Stat
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.models.addUserCoins
import com.lorlenor.materialengineering.models.debitCoinsAndReviewAnswers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date

/**
 * The History tab from MainActivity, on attempts, question attempts and stats stored for
 * the signed-in user in the Firestore stand-in with the fields the quiz writes. The screen is tall
 * so short lists are laid out whole.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class HistoryTest {
    /**
     * The rule launches no activity of its own; TestDevice starts the activities, and the rule
     * only finds and drives whatever Compose content is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Set in start() and reused by every helper that needs a Context or a string resource.
     */
    private lateinit var home: HomeActivity
    private lateinit var uid: String
    private lateinit var crystal: Topic

    @Before
    fun start() {
        home = TestDevice.startHome()
        // The !! throws unless startHome leaves a user signed in; this id owns every attempt,
        // question attempt and stat the helpers write by default.
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The default topic for seeded attempts; its chapterId is also reused for the made-up band
        // topics and the other-topic attempt.
        crystal = TestDevice.document("Topics/topic-crystal-structures").toObject(Topic::class.java)!!
    }

    /**
     * Runs what the test left posted on the main looper. Compose's UI dispatcher is one per process
     * and, once a message of its is dropped by Robolectric's reset between tests, it stops applying
     * state changes in every later test.
     */
    @After
    fun settle() = compose.waitForIdle()

    @Test
    fun previousAttemptsShowTheUsersActiveAttemptsRefreshAndOpenTheDetail() {
        // Of the four attempts only A and B belong to this user and are active, so the inactive
        // one and the other user's one must not appear; B is newer (day 2), so it is listed above
        // A.
        attempt("Quiz A", 40, 200, day = 1)
        val b = attempt("Quiz B", 90, 100, day = 2)
        attempt("Quiz inactive", 70, 100, day = 3, active = false)
        attempt("Quiz of another user", 70, 100, day = 4, user = "someone-else")
        openHistory()
        assertEquals(listOf("Quiz B", "Quiz A"), shown("Quiz "))

        // C is written after the list has loaded, so it can only appear through the refresh below;
        // at day 5 it becomes the newest and goes to the top.
        attempt("Quiz C", 60, 150, day = 5)
        pullToRefresh()
        assertEquals(listOf("Quiz C", "Quiz B", "Quiz A"), shown("Quiz "))

        compose.onNodeWithText("Quiz B").performClick()
        val detail = follow(AttemptDetailActivity::class.java)
        // The detail screen must receive the exact Attempt returned by the seeding helper under
        // "selectedAttempt".
        assertEquals(b, detail.intent.getParcelableExtra("selectedAttempt", Attempt::class.java))
    }

    @Test
    fun attemptDetailReviewDebits15CoinsThenListsTheQuestionAttempts() {
        // Dated two hours before the current time, so the relative label reads "2 hours ago"; an
        // accuracy of 50 is shown as "50%".
        val a = attempt("Quiz A", 50, 120, createdAt = Date(System.currentTimeMillis() - 2 * 3_600_000L))
        questionAttempt(a, "q-crystal-structures-01", minute = 1)
        questionAttempt(a, "q-crystal-structures-02", minute = 2)
        openAttemptDetail("Quiz A")
        compose.onNodeWithText("2 hours ago", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("50%", useUnmergedTree = true).assertExists()

        // The button label is the review string followed by " . 15", its cost in coins.
        compose.onNodeWithText(home.getString(R.string.review_answers_str) + " . 15").performClick()
        compose.waitForIdle()
        val user = TestDevice.document("AllUsers/$uid")
        // The user starts with 100 coins, and 100 - 15 = 85. Firestore returns whole numbers as
        // Long, hence 85L here while the in-memory user holds an Int.
        assertEquals(85L, user.get("coins"))
        assertNotNull(user.getDate("lastDebitedAt"))
        assertEquals(85, UserManager.user!!.coins)
        // The question attempts are expected in the order of their createdAt minutes, 1 then 2,
        // and both question descriptions begin with "How many atoms".
        assertEquals(listOf("q-crystal-structures-01", "q-crystal-structures-02").map { question(it).description },
            shown("How many atoms"))
    }

    @Test
    fun aQuickDoubleTapOnReviewOrDetailsChargesOnce() {
        val a = attempt("Quiz A", 50, 120, day = 1)
        questionAttempt(a, "q-crystal-structures-01", minute = 1)
        openAttemptDetail("Quiz A")
        tapTwiceInOneFrame(home.getString(R.string.review_answers_str) + " . 15")
        compose.waitForIdle()
        assertEquals(85, UserManager.user!!.coins)
        assertEquals(85L, TestDevice.document("AllUsers/$uid").get("coins"))

        tapTwiceInOneFrame(home.getString(R.string.details_str) + " . 5")
        compose.waitForIdle()
        assertEquals(80, UserManager.user!!.coins)
        assertEquals(80L, TestDevice.document("AllUsers/$uid").get("coins"))
    }

    /** The quiz results' review button calls this on each tap; two taps land before it runs. */
    @Test
    fun aQuizReviewDebitAskedTwiceBeforeItRunsChargesOnce() {
        // Both calls share this one debiting state, as two taps on one button would.
        val debiting = mutableStateOf(false)
        val scope = CoroutineScope(Dispatchers.Main)
        // Work posted to Dispatchers.Main only runs at TestDevice.idle(), so both calls are queued
        // before either executes.
        repeat(2) { scope.debitCoinsAndReviewAnswers(debiting, mutableStateOf(false), home, 15) }
        TestDevice.idle()
        assertEquals(85, UserManager.user!!.coins)
        assertEquals(85L, TestDevice.document("AllUsers/$uid").get("coins"))
    }

    @Test
    fun reviewWithFewerThan15CoinsOpensTheEarnCoinsDialogsInstead() {
        val a = attempt("Quiz A", 50, 120, day = 1)
        questionAttempt(a, "q-crystal-structures-01", minute = 1)
        // Document and in-memory user are both set to 14, one coin short of the 15 cost, so they
        // agree.
        db.document("${TestDevice.ROOT}/AllUsers/$uid").update("coins", 14)
        UserManager.user!!.coins = 14
        openAttemptDetail("Quiz A")

        compose.onNodeWithText(home.getString(R.string.review_answers_str) + " . 15").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(home.getString(R.string.more_coins)).assertExists()
        compose.onNodeWithText(home.getString(R.string.running_out_of_coins)).assertExists()
        // The node whose text contains "+" is the award offer in the earn-coins dialog; claiming
        // it shows the awarded message.
        compose.onNode(hasText("+", substring = true)).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(home.getString(R.string.coins_awarded_str)).assertExists()
        // No questions are listed and lastDebitedAt stays null, so nothing was charged.
        assertEquals(emptyList<String>(), shown("How many atoms"))
        assertNull(TestDevice.document("AllUsers/$uid").getDate("lastDebitedAt"))
    }

    /** The review, quiz-review and Details debits while offline, and Details with nobody signed in. */
    @Test
    fun offlineDebitsGiveTheCoinsBackAndASignedOutOneEndsItsSpinner() {
        val a = attempt("Quiz A", 50, 120, day = 1)
        questionAttempt(a, "q-crystal-structures-01", minute = 1)
        openAttemptDetail("Quiz A")
        val review = home.getString(R.string.review_answers_str) + " . 15"
        val details = home.getString(R.string.details_str) + " . 5"
        // Offline, neither the button nor a direct call with fresh state may lower the 100 coins.
        db.reachable = false
        tap(review)
        assertEquals(100, UserManager.user!!.coins)
        CoroutineScope(Dispatchers.Main).debitCoinsAndReviewAnswers(mutableStateOf(false), mutableStateOf(false), home, 15)
        TestDevice.idle()
        assertEquals(100, UserManager.user!!.coins)

        // Back online the review debit goes through (100 → 85); the Details debit that follows
        // offline, and then with nobody signed in, must leave 85.
        db.reachable = true
        tap(review)
        db.reachable = false
        tap(details)
        assertEquals(85, UserManager.user!!.coins)
        FirebaseAuth.getInstance().signOut()
        tap(details)
        assertEquals(85, UserManager.user!!.coins)
        // The Details button must be enabled again, so its spinner ended after the signed-out
        // attempt.
        compose.onNodeWithText(details).assertIsEnabled()
    }

    @Test
    fun aReviewDebitWithNobodySignedInGivesTheCoinsBackAndEndsItsSpinner() {
        attempt("Quiz A", 50, 120, day = 1)
        openAttemptDetail("Quiz A")
        val review = home.getString(R.string.review_answers_str) + " . 15"
        // With nobody signed in the review debit must leave 100 coins and the button must be
        // enabled again.
        FirebaseAuth.getInstance().signOut()
        tap(review)
        assertEquals(100, UserManager.user!!.coins)
        compose.onNodeWithText(review).assertIsEnabled()
    }

    /** The rewarded-ad award (and addUserCoins) offline; then awards claimed twice from Review and Details. */
    @Test
    fun anOfflineRewardIsNotKeptAndAfterAClaimTheNextAwardIsNotZero() {
        val a = attempt("Quiz A", 50, 120, day = 1)
        questionAttempt(a, "q-crystal-structures-01", minute = 1)
        // Only the in-memory coins drop to 14, below the 15 review cost, so the review tap opens
        // the award offer instead of debiting.
        UserManager.user!!.coins = 14
        openAttemptDetail("Quiz A")
        val review = home.getString(R.string.review_answers_str) + " . 15"
        db.reachable = false
        tap(review)
        compose.onNode(hasText("+", substring = true)).performClick()
        compose.waitForIdle()
        // The reward claimed offline, and a direct addUserCoins of 100 offline, must both leave
        // the coins at 14.
        assertEquals(14, UserManager.user!!.coins)
        CoroutineScope(Dispatchers.Main).addUserCoins(mutableStateOf(false), mutableStateOf(false), home, 100)
        TestDevice.idle()
        assertEquals(14, UserManager.user!!.coins)

        db.reachable = true
        /** With no coins left, [button] offers an award of a non-zero amount, which is claimed. */
        fun claimAward(button: String) {
            // Zero coins forces the award offer on every tap; "+0" must not be shown, so the
            // offered amount has to be non-zero even after an earlier claim.
            UserManager.user!!.coins = 0
            tap(button)
            compose.onNodeWithText("+0").assertDoesNotExist()
            compose.onNode(hasText("+", substring = true)).performClick()
            compose.waitForIdle()
            tap(home.getString(R.string.got_it))
        }
        repeat(2) { claimAward(review) }
        // With 100 coins the review tap is paid rather than leading to the award dialog, before
        // the Details claims run.
        UserManager.user!!.coins = 100
        tap(review)
        repeat(2) { claimAward(home.getString(R.string.details_str) + " . 5") }
    }

    /** The History list and a topic's attempts, both read while offline. */
    @Test
    fun listsReadOfflineDoNotSayTheyAreEmpty() {
        // Nothing is seeded and the database is unreachable, so the lists have nothing to show;
        // the empty-list messages must still be absent on the History list, the stats page and the
        // stat detail.
        db.reachable = false
        openHistory()
        compose.onNodeWithText(home.getString(R.string.no_attempts)).assertDoesNotExist()
        openStats()
        compose.onNodeWithText(home.getString(R.string.no_stats_text)).assertDoesNotExist()
        // The stat detail is opened directly with crystal as "selectedTopic", without going
        // through the stats list.
        TestDevice.launch(StatDetailActivity::class.java,
            Intent(home, StatDetailActivity::class.java).putExtra("selectedTopic", crystal))
        compose.waitForIdle()
        compose.onNodeWithText(home.getString(R.string.no_attempts)).assertDoesNotExist()
    }

    @Test
    fun topicStatsFilterRefreshAndOpenTheStatDetail() {
        // An accuracy of 90 falls in the excellent band, so the poor filter hides it and shows the
        // empty-stats message.
        stat(crystal, 90)
        openHistory()
        openStats()
        assertEquals(listOf("Crystal Structures"), shown("Crystal"))
        filter(R.string.stats_poor)
        assertEquals(emptyList<String>(), shown("Crystal"))
        compose.onNodeWithText(home.getString(R.string.no_stats_text)).assertExists()
        filter(R.string.stats_all)

        val imperfections = TestDevice.document("Topics/topic-imperfections-in-solids").toObject(Topic::class.java)!!
        // This stat is written after the stats page has loaded, so its title appears only after
        // the refresh.
        stat(imperfections, 40)
        pullToRefresh()
        compose.onNodeWithText(imperfections.title).assertExists()

        compose.onNodeWithText("Crystal Structures").performClick()
        val detail = follow(StatDetailActivity::class.java)
        assertEquals(crystal, detail.intent.getParcelableExtra("selectedTopic", Topic::class.java))
    }

    @Test
    fun statDetailListsTheTopicsAttemptsRefreshesAndStartsANewAttempt() {
        // The stat makes crystal appear on the stats page; the two crystal attempts are listed
        // newest first, and the attempt on another topic must not appear in this topic's detail.
        stat(crystal, 50)
        attempt("Quiz A", 40, 200, day = 1)
        attempt("Quiz B", 60, 100, day = 2)
        attempt("Quiz other topic", 60, 100, day = 3, topicId = "topic-imperfections-in-solids")
        openHistory()
        openStats()
        compose.onNodeWithText("Crystal Structures").performClick()
        follow(StatDetailActivity::class.java)
        compose.waitForIdle()
        assertEquals(listOf("Quiz B", "Quiz A"), shown("Quiz "))

        attempt("Quiz C", 70, 100, day = 4)
        pullToRefresh()
        assertEquals(listOf("Quiz C", "Quiz B", "Quiz A"), shown("Quiz "))

        // Starting a new attempt passes the same topic to GamePlayActivity under "selectedTopic".
        compose.onNodeWithText("New Attempt").performClick()
        val game = follow(GamePlayActivity::class.java)
        assertEquals(crystal, game.intent.getParcelableExtra("selectedTopic", Topic::class.java))
    }

    @Test
    fun eachSortOrdersTheAttemptsAndIsKeptInPrefs() {
        // Three attempts whose six orders all differ.
        attempt("Quiz A", 40, 100, day = 1)
        // A is 40% in 100 s on day 1, B is 90% in 300 s on day 2, and C is 10% in 200 s on day 3.
        // TIME_LONG, stored before the tab opens, gives B(300), C(200), A(100).
        attempt("Quiz B", 90, 300, day = 2)
        attempt("Quiz C", 10, 200, day = 3)
        Prefs(home).userSortType = "TIME_LONG"
        openHistory()
        assertEquals(listOf("Quiz B", "Quiz C", "Quiz A"), shown("Quiz "))

        // Each row is a menu label, the key it must store and the expected order. For example,
        // SCORE_UP lists B(90), A(40), C(10) as BAC, and TIME_SHORT lists A(100), C(200), B(300)
        // as ACB.
        for ((label, key, order) in listOf(
            Triple(R.string.date_oldest_first, "DATE_DOWN", "ABC"),
            Triple(R.string.score_highest_first, "SCORE_UP", "BAC"),
            Triple(R.string.score_lowest_first, "SCORE_DOWN", "CAB"),
            Triple(R.string.time_taken_shortest_first, "TIME_SHORT", "ACB"),
            Triple(R.string.time_taken_longest_first, "TIME_LONG", "BCA"),
            Triple(R.string.date_latest_first, "DATE_UP", "CBA")
        )) {
            compose.onNodeWithText(home.getString(R.string.sort_str)).performClick()
            compose.waitForIdle()
            compose.onNodeWithText(home.getString(label)).performClick()
            compose.waitForIdle()
            // The key is the failure message, so a failed order names the sort it came from.
            assertEquals(key, order.map { "Quiz $it" }, shown("Quiz "))
            // The chosen key must be saved under "userSortPrefsName" in "my_app_prefs".
            assertEquals(key, home.getSharedPreferences("my_app_prefs", Context.MODE_PRIVATE).getString("userSortPrefsName", null))
        }
    }

    @Test
    fun statFiltersSplitTheBandsAt25And50And80() {
        // The pairs sit on each side of a band edge, giving excellent 80–100, good 51–79, average
        // 26–50 and poor 0–25.
        val accuracies = listOf(100, 80, 79, 51, 50, 26, 25, 0)
        // These topics exist only inside their stats; ids and titles carry the accuracy so each
        // row can be told apart.
        for (accuracy in accuracies) stat(Topic(id = "band-$accuracy", chapterId = crystal.chapterId, title = "Band $accuracy"), accuracy)
        openHistory()
        openStats()
        for ((label, band) in listOf(
            R.string.stats_excellent to listOf(100, 80),
            R.string.stats_good to listOf(79, 51),
            R.string.stats_average to listOf(50, 26),
            R.string.stats_poor to listOf(25, 0),
            R.string.stats_all to accuracies
        )) {
            filter(label)
            assertEquals(home.getString(label), band.map { "Band $it" }, shown("Band "))
        }
    }

    @Test
    fun bothAttemptListsLoad25AtATimeAndTheRestNearTheEnd() {
        stat(crystal, 50)
        // %02d gives Quiz 01 to Quiz 30, which share one prefix; Quiz 30 is newest, so the first
        // 25 run from Quiz 30 down to Quiz 06.
        for (day in 1..30) attempt("Quiz %02d".format(day), 50, 100, day = day)
        openHistory()
        assertPages()
        openStats()
        compose.onNodeWithText("Crystal Structures").performClick()
        follow(StatDetailActivity::class.java)
        assertPages()
    }

    /** The list shows the 25 newest attempts; near its end the other 5 follow, and no more. */
    private fun assertPages() {
        // The only vertically scrolling node is taken to be the attempt list.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // Only indices 0 to 24 exist at first, so the test expects index 25 to throw.
        assertThrows(IllegalArgumentException::class.java) { list.performScrollToIndex(25) }
        // Scrolling to the last loaded item is what should bring in the remaining five.
        list.performScrollToIndex(24)
        compose.waitForIdle()
        list.performScrollToIndex(29)
        compose.onNodeWithText("Quiz 01").assertExists()
        // Index 29 now holds the oldest attempt, Quiz 01, and nothing loads past it.
        assertThrows(IllegalArgumentException::class.java) { list.performScrollToIndex(30) }
    }

    /**
     * Each day is one DAY after DAY0, so a higher day is newer. Correct answers are accuracy / 10
     * out of 10: 40 gives 4 correct and 6 wrong, and 45 would also give 4. timeTaken is seconds ×
     * 1000.
     */
    private fun attempt(title: String, accuracy: Int, seconds: Long, day: Int = 0, active: Boolean = true,
                        user: String = uid, topicId: String = crystal.id, createdAt: Date = Date(DAY0 + day * DAY)): Attempt {
        // The document reference supplies the id before writing, so the returned Attempt matches
        // the stored one field for field.
        val ref = db.collection("${TestDevice.ROOT}/Attempts").document()
        val correct = accuracy / 10
        val attempt = Attempt(id = ref.id, userId = user, chapterId = crystal.chapterId, topicId = topicId,
            topicTitle = title, timeTaken = seconds * 1000, accuraccy = accuracy, correct_answers = correct,
            skipped_answers = 0, wrong_answers = 10 - correct, active = active, calculation = false,
            createdAt = createdAt, updatedAt = createdAt)
        ref.set(attempt)
        return attempt
    }

    /**
     * Loads a seeded question and throws if it is missing.
     */
    private fun question(id: String) = TestDevice.document("Questions/$id").toObject(Question::class.java)!!

    private fun questionAttempt(attempt: Attempt, questionId: String, minute: Int) {
        val ref = db.collection("${TestDevice.ROOT}/QuestionAttempts").document()
        // Answers are read by the ids questionId-a1 to a4; the first one is always the selected
        // answer.
        val answers = (1..4).map { TestDevice.document("Answers/$questionId-a$it").toObject(Answer::class.java)!! }
        // createdAt is DAY0 plus the given number of minutes, which sets the order of question
        // attempts within an attempt.
        ref.set(QuestionAttempt(id = ref.id, userId = uid, attemptId = attempt.id, question = question(questionId),
            answers = answers, selectedAnswer = answers[0], createdAt = Date(DAY0 + minute * 60_000L)))
    }

    private fun stat(topic: Topic, accuracy: Int) {
        // One stat per topic under the user's AllStats, so writing the same topic again overwrites
        // it; current and last accuracy are equal, and the total time is 120 s.
        db.document("${TestDevice.ROOT}/All_User_Stats/$uid/AllStats/${topic.id}").set(Stat(id = topic.id, userId = uid,
            topicId = topic.id, topicTitle = topic.title, chapterId = topic.chapterId, currentAverageAccuracy = accuracy,
            lastAverageAccuracy = accuracy, totalTime = 120_000L, statTopic = topic, createdAt = Date(), updatedAt = Date()))
    }

    /** Follows to the activity the app started; the one beneath is paused, as on a device. */
    private fun <T : Activity> follow(type: Class<T>): T {
        (home.lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        return TestDevice.follow(type)
    }

    private fun openHistory() {
        // The tab label is matched in the unmerged tree.
        compose.onNodeWithText(home.getString(R.string.history_str), useUnmergedTree = true).performClick()
        compose.waitForIdle()
    }

    private fun openStats() {
        // The stats page is reached by swiping the horizontally scrolling pager left; its heading
        // confirms the page changed.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .performTouchInput { swipeLeft() }
        compose.waitForIdle()
        compose.onNodeWithText(home.getString(R.string.topics_stats)).assertExists()
    }

    private fun openAttemptDetail(title: String) {
        openHistory()
        compose.onNodeWithText(title).performClick()
        follow(AttemptDetailActivity::class.java)
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /** Two taps on the button showing [text] that arrive before the next frame. */
    private fun tapTwiceInOneFrame(text: String) {
        // Takes the node's click action directly, so both calls can run back to back.
        val tap = compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // Both taps run in one UI-thread block with no frame or idle wait between them, unlike two
        // performClick calls.
        compose.runOnUiThread { tap(); tap() }
        compose.waitForIdle()
    }

    private fun filter(label: Int) {
        // Only the on-screen sort button is clicked, because a neighbouring page may hold another
        // one.
        compose.onNode(hasText(home.getString(R.string.sort_str)) and onScreen).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(home.getString(label)).performClick()
        compose.waitForIdle()
    }

    private fun pullToRefresh() {
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performTouchInput { swipeDown(endY = top + 400.dp.toPx()) }
        compose.waitForIdle()
    }

    /** The texts starting with [prefix] that are shown, from the top of the screen down. */
    private fun shown(prefix: String): List<String> =
        compose.onAllNodes(hasText(prefix, substring = true) and onScreen, useUnmergedTree = true).fetchSemanticsNodes()
            .sortedBy { it.boundsInRoot.top }
            .mapNotNull { node -> node.config[SemanticsProperties.Text].map { it.text }.firstOrNull { it.startsWith(prefix) } }

    /** Leaves out the History page beside the one shown, which the pager may keep composed. */
    private val onScreen = SemanticsMatcher("on screen") { !it.boundsInRoot.isEmpty }

    /**
     * DAY is the milliseconds in one day, 24 × 3600 × 1000; DAY0 is the base timestamp in
     * milliseconds for the day offsets.
     */
    private companion object {
        const val DAY0 = 1_700_000_000_000L
        const val DAY = 86_400_000L
    }
}
