/*
 * Walks the app screen by screen inside Robolectric, with TestDevice booting the emulated process
 * and launching each activity the app starts, and with the Compose rule finding and driving the UI
 * in those activities. Each step acts on the UI through taps, tab clicks, scrolls or a swipe, then
 * show() waits for idle, prints the texts of every semantics root and draws the activity's window
 * into a PNG. The field screen numbers both the printed headings and the file names, so steps must
 * run in this order. The quiz answers are read from Firestore so that the right or wrong option
 * can be picked for whichever question is on screen.
 */
package com.lorlenor.materialengineering

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.firestore.FirebaseFirestore
import com.lorlenor.materialengineering.gameplay.AnswerDetailsActivity
import com.lorlenor.materialengineering.gameplay.GamePlayActivity
import com.lorlenor.materialengineering.history.AttemptDetailActivity
import com.lorlenor.materialengineering.models.Answer
import com.lorlenor.materialengineering.models.Question
import com.lorlenor.materialengineering.profile.ChangeThemeActivity
import com.lorlenor.materialengineering.profile.MoreAppsActivity
import com.lorlenor.materialengineering.profile.UserNameActivity
import com.lorlenor.materialengineering.study.TopicStudyDetailActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs the app from MainActivity on the sample data, follows the
 * screens it opens, prints the texts of each and saves a PNG screenshot of each under
 * app/target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    /**
     * The rule launches no activity itself; it works on the Compose content of whatever activities
     * TestDevice has launched.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Incremented by each show() before use, so the first capture is "Screen 1" and is saved as
     * "01-MainActivity.png".
     */
    private var screen = 0

    @Test
    fun tour() {
        // This must come before any launch, because it resets the process-wide state that
        // MainActivity reads.
        TestDevice.boot()
        show("MainActivity", TestDevice.launch(MainActivity::class.java))
        // follow() fails the test unless the next activity the app started is HomeActivity.
        val home = TestDevice.follow(HomeActivity::class.java)
        show("Home", home)
        for (tab in listOf(R.string.history_str, R.string.study_str, R.string.profile_str)) {
            tab(home, tab)
            show(home.getString(tab), home)
        }

        // A quiz on the first topic: countdown, questions, results, review.
        tab(home, R.string.home_str)
        compose.onNodeWithText("Crystal Structures").performClick()
        // With pauseBelow set, the resumed home activity is paused before the game launches, as on
        // a device.
        val game = TestDevice.follow(GamePlayActivity::class.java, pauseBelow = true)
        show("Countdown", game)
        // From here the Compose clock moves only when the test advances it; answerQuiz switches it
        // back on when it ends.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(3000)
        show("Quiz", game)
        answerQuiz()
        show("Results", game)
        // hasText matches the whole text, so the label must include its " . 15" suffix.
        tap("${game.getString(R.string.review_answers_str)} . 15")
        show("Review answers", game)
        // The first matching clickable node is scrolled into view before the click, since it may
        // lie below the visible list.
        compose.onAllNodes(hasText("${game.getString(R.string.details_str)} . 5") and hasClickAction())[0]
            .performScrollTo().performClick()
        // This lets the click's activity start be recorded before follow() reads it.
        compose.waitForIdle()
        val notes = TestDevice.follow(AnswerDetailsActivity::class.java, pauseBelow = true)
        show("Answer details", notes)
        notes.finish()
        // back() destroys the finished notes activity and resumes the game below it.
        TestDevice.back()
        tap(game.getString(R.string.quit_str))
        // Quitting finishes the game, so back() returns the home activity, which is then captured.
        show("Home after a quiz", TestDevice.back())

        // History: the attempt and its detail, then the topic's stats.
        tab(home, R.string.history_str)
        show("History", home)
        compose.onAllNodes(hasText("Crystal Structures") and hasClickAction())[0].performClick()
        val attempt = TestDevice.follow(AttemptDetailActivity::class.java, pauseBelow = true)
        show("Attempt detail", attempt)
        attempt.finish()
        TestDevice.back()
        // onNode needs exactly one match; leaving out nodes with a scroll-to-index action narrows
        // the match to the one that is swiped.
        compose.onNode(hasScrollToIndexAction().not() and hasText(home.getString(R.string.previous_attempts)))
            .performTouchInput { swipeLeft() }
        show("Topic stats", home)

        // Study: a topic's notes.
        tab(home, R.string.study_str)
        compose.onNodeWithText("Crystal Structures").performClick()
        compose.waitForIdle()
        val study = TestDevice.follow(TopicStudyDetailActivity::class.java, pauseBelow = true)
        show("Study notes", study)
        study.finish()
        TestDevice.back()

        // Profile: the nickname, theme and More apps screens, and the sign-up sheet.
        tab(home, R.string.profile_str)
        // Each pair is a profile row label and the activity its click must start; every screen is
        // opened, captured, finished and left.
        for ((row, type) in listOf(
            R.string.name_str to UserNameActivity::class.java,
            R.string.change_theme to ChangeThemeActivity::class.java,
            R.string.more_apps_str to MoreAppsActivity::class.java
        )) {
            // The text is looked up in the unmerged tree so the row's own text node is found; the
            // click is a touch at that node's centre.
            compose.onNodeWithText(home.getString(row), useUnmergedTree = true).performScrollTo().performClick()
            compose.waitForIdle()
            // This local shadows the screen field; show() still increments the field counter.
            val screen = TestDevice.follow(type, pauseBelow = true)
            show(type.simpleName, screen)
            screen.finish()
            TestDevice.back()
        }
        compose.onNodeWithText(home.getString(R.string.signup_str), useUnmergedTree = true).performScrollTo().performClick()
        // The sign-up sheet opens inside home, so no activity is followed.
        show("Sign up", home)
    }

    private fun tab(home: Activity, label: Int) {
        compose.onNodeWithText(home.getString(label), useUnmergedTree = true).performClick()
        compose.waitForIdle()
    }

    /**
     * Clicks through the OnClick semantics action rather than a touch, then advances one frame so
     * the click's effects are composed even while the clock is not auto-advancing. The default
     * within adds nothing beyond the click action already required.
     */
    private fun tap(text: String, within: SemanticsMatcher = hasClickAction()) {
        compose.onNode(hasText(text) and hasClickAction() and within).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
    }

    /** Answers the ten questions, the first seven right and the rest wrong, then submits. */
    private fun answerQuiz() {
        // get() returns a task that completes only once the main looper runs, so idle() must come
        // before result is read.
        val answers = FirebaseFirestore.getInstance().collection("${TestDevice.ROOT}/Answers")
            .whereEqualTo("topicId", "topic-crystal-structures").get().also { TestDevice.idle() }.result
            .toObjects(Answer::class.java)
        val questions = FirebaseFirestore.getInstance().collection("${TestDevice.ROOT}/Questions")
            .whereEqualTo("topicId", "topic-crystal-structures").get().also { TestDevice.idle() }.result
            .toObjects(Question::class.java)
        // Ten rounds: i = 0 to 6 pick a correct option and i = 7 to 9 a wrong one; rounds 0 to 8
        // press Next and round 9 presses Submit.
        for (i in 0 until 10) {
            // single() fails unless exactly one question's description is on screen.
            val question = questions.single { compose.onAllNodes(hasText(it.description)).fetchSemanticsNodes().isNotEmpty() }
            val option = answers.first { it.questionId == question.id && it.correct == (i < 7) }
            // Restricting the match to nodes under an ancestor that also holds the question text
            // keeps an identical option text elsewhere from matching.
            tap(option.description!!, hasAnyAncestor(hasAnyDescendant(hasText(question.description))))
            tap(TestDevice.app.getString(if (i < 9) R.string.next_str else R.string.submit_str))
        }
        TestDevice.idle()
        compose.mainClock.autoAdvance = true
    }

    private fun show(name: String, activity: Activity) {
        compose.waitForIdle()
        screen++
        println("==== Screen $screen: $name (${activity.javaClass.simpleName})")
        for (root in compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()) {
            texts(root).forEach { println("  $it") }
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Runs of non-word characters become "_", so screen 5, "Review answers", is saved as
        // "05-Review_answers.png", relative to the working directory.
        val file = File("target/screenshots/%02d-%s.png".format(screen, name.replace(Regex("\\W+"), "_")))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  [screenshot ${file.absolutePath}]")
    }

    /**
     * Walks depth first, parent before children; Text parts are joined by spaces, editable text is
     * shown in brackets (a field holding abc gives "[abc]"), and nodes with neither add nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }
        ) + node.children.flatMap { texts(it) }
}
