/*
 * Robolectric tests that drive the app through Compose for two screens: the answer details reached
 * from quiz results, and the topic study notes on the Study tab. Each test starts the app through
 * TestDevice and acts on nodes found by their text or content description. It then checks the
 * Firestore documents under ROOT, the user's coin balance, the intents started and layout bounds.
 * The private helpers at the end read the coins, emulate an online network and step a paused
 * clock.
 */
package com.lorlenor.materialengineering

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorlenor.materialengineering.TestDevice.ROOT
import com.lorlenor.materialengineering.gameplay.AnswerDetailsActivity
import com.lorlenor.materialengineering.gameplay.GamePlayActivity
import com.lorlenor.materialengineering.models.Question
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.study.TopicStudyDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** The answer details from the quiz results, and studying a topic on the Study tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class DetailsAndStudyTest {
    /**
     * An empty rule sets no content itself; it attaches to whatever composition the activities
     * launched through TestDevice host.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Leaves no Compose work pending for the next test in this JVM. */
    @After
    fun settle() = compose.waitForIdle()

    /**
     * Getters, so each access reads TestDevice's current app and the user signed in at that
     * moment. uid throws if nobody is signed in.
     */
    private val app get() = TestDevice.app
    private val uid get() = FirebaseAuth.getInstance().currentUser!!.uid

    /** The notification question was answered earlier, so Home asks nothing. */
    @Before
    fun notificationsAllowed() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Plays a ten-question quiz, then opens the first answer's details twice. Each opening costs 5
     * coins. The first opening generates notes and stores them under AnswerDetails; the second
     * shows the stored text unchanged.
     */
    @Test
    fun answerDetailsDebit5ThenGenerateStoreAndShareTheNotesAndLaterShowTheStoredOnes() {
        online()
        TestDevice.startHome()
        compose.onNodeWithText("Crystal Structures").performClick()
        // The quiz activity started by tapping the topic on Home.
        val game = TestDevice.follow(GamePlayActivity::class.java)
        // The quiz's 5-minute timer runs on the compose clock: step it by hand while playing.
        compose.mainClock.autoAdvance = false
        // With the clock paused, 3.5 seconds pass before the question screen is read.
        compose.mainClock.advanceTimeBy(3500)
        // Collects every text in tree order from the unmerged tree. The text right after the
        // options label is clicked, which answers with the first option whatever the question is.
        val shown = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
        compose.onNodeWithText(shown[shown.indexOf(game.getString(R.string.options_str)) + 1]).performClick()
        // Nine Next taps and the final Submit cover ten questions. Before each click, step lets
        // the clock and the main looper process what the last click queued.
        repeat(9) { step(); compose.onNodeWithText(game.getString(R.string.next_str)).performClick() }
        step()
        compose.onNodeWithText(game.getString(R.string.submit_str)).performClick()
        step(); step()
        // Back to the automatic clock once the quiz is over, so waitForIdle can settle the screen
        // again.
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText(game.getString(R.string.review_answers_str) + " . 15").performScrollTo().performClick()
        compose.waitForIdle()

        // Resets lastDebitedAt to the epoch, so the later check that it is above 0 shows that the
        // debit wrote a new time.
        FirebaseFirestore.getInstance().document("$ROOT/AllUsers/$uid").update("lastDebitedAt", Date(0))
        // Balance before any details are opened; both debits are measured from it.
        val coins = coins()
        val details = game.getString(R.string.details_str) + " . 5"
        // Index 0 picks the first question's details button.
        compose.onAllNodesWithText(details)[0].performScrollTo().performClick()
        compose.waitForIdle()
        var detail = TestDevice.follow(AnswerDetailsActivity::class.java)
        compose.waitForIdle()

        val user = TestDevice.document("AllUsers/$uid")
        // One opening has debited exactly 5 coins.
        assertEquals(coins - 5, coins())
        assertTrue(user.getDate("lastDebitedAt")!!.time > 0)
        val question = detail.intent.getParcelableExtra("selectedQuestion", Question::class.java)!!
        val notes = TestDevice.document("AnswerDetails/${question.id}")
        assertEquals(question.id, notes.get("questionId"))
        val generated = notes.get("description") as String
        // The generated notes start with a Markdown heading built from the question's description.
        assertTrue(generated.startsWith("## ${question.description} in Material Engineering"))
        // Shown as Markdown: the heading without its marks.
        compose.onNodeWithText("${question.description} in Material Engineering").assertIsDisplayed()

        // Share starts a chooser wrapping an ACTION_SEND intent whose text contains the generated
        // notes.
        detailsIcon("Share").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(generated))

        // Second open of the same answer: the stored notes, the model is not asked again.
        FirebaseFirestore.getInstance().document("$ROOT/AnswerDetails/${question.id}").update("description", "Stored **notes**")
        // Back closes the details and returns to the results, where the same details button is
        // tapped again.
        detailsIcon("Back").performClick()
        compose.onAllNodesWithText(details)[0].performClick()
        compose.waitForIdle()
        detail = TestDevice.follow(AnswerDetailsActivity::class.java)
        compose.waitForIdle()
        assertEquals(question.id, detail.intent.getParcelableExtra("selectedQuestion", Question::class.java)!!.id)
        // The stored Markdown is rendered without its bold marks, and the document keeps its text,
        // so nothing was regenerated.
        compose.onNodeWithText("Stored notes").assertIsDisplayed()
        assertEquals("Stored **notes**", TestDevice.document("AnswerDetails/${question.id}").get("description"))
        // Both openings were charged: 5 + 5 = 10 coins.
        assertEquals(coins - 10, coins())
    }

    /**
     * Opens answer details directly with Firestore unreachable and checks the error text, sharing
     * without notes, and the layout above a navigation bar.
     */
    @Test
    fun answerDetailsOpenedOfflineShowTheReadError() {
        // The question is read while Firestore is still reachable; idle lets the task finish
        // before .result is read.
        TestDevice.boot()
        val question = FirebaseFirestore.getInstance().collection("$ROOT/Questions").get()
            .also { TestDevice.idle() }.result.documents.first().toObject(Question::class.java)!!
        // From here on, Firestore reads fail, including the one that would load the notes.
        FirebaseFirestore.getInstance().reachable = false
        val detail = TestDevice.launch(AnswerDetailsActivity::class.java,
            Intent(app, AnswerDetailsActivity::class.java).putExtra("selectedQuestion", question))
        compose.waitForIdle()
        // A failed read appears as text starting with "Error: ".
        compose.onNodeWithText("Error: ", substring = true).assertIsDisplayed()
        // Shared without notes: the missing part is left out, not written as "null".
        detailsIcon("Share").performClick()
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Sharing still works; its text must not contain the word null.
        assertFalse(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("null"))
        // With a 90px navigation bar, the banner's area (a seventh of the notes' height) ends right above it.
        val content = detail.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // Applies a 90px bottom navigation-bar inset to the content view, as a device with gesture
        // bars would.
        ViewCompat.dispatchApplyWindowInsets(content,
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 90)).build())
        compose.waitForIdle()
        val notes = compose.onNode(hasScrollAction()).fetchSemanticsNode().boundsInWindow
        // Notes' bottom plus a seventh of their height must land 90px above the content's bottom,
        // within 1px. For example, notes spanning 70 to 630 (height 560) leave a banner area of
        // 80, ending at 710 = 800 - 90.
        assertEquals(content.height - 90f, notes.bottom + notes.height / 7, 1f)
    }

    /**
     * Opens Crystal Structures from the Study tab three times, at 25 coins each. The first opening
     * generates and stores notes; the second shows the stored text; the third regenerates because
     * shouldUpdate is set.
     */
    @Test
    fun studyingATopicDebits25ThenShowsGeneratedThenStoredThenRegeneratedNotes() {
        val home = TestDevice.startHome()
        compose.onNodeWithText(home.getString(R.string.study_str), useUnmergedTree = true).performClick()
        compose.onNodeWithText("Crystal Structures").performClick()
        compose.waitForIdle()
        var study = TestDevice.follow(TopicStudyDetailActivity::class.java)
        compose.waitForIdle()

        assertEquals("topic-crystal-structures", study.intent.getParcelableExtra("selectedTopic", Topic::class.java)!!.id)
        // The 100-coin starting balance less one 25-coin debit.
        assertEquals(75, coins())
        assertTrue(TestDevice.document("AllUsers/$uid").getDate("lastDebitedAt") != null)
        val generated = TestDevice.document("StudyAnswers/topic-crystal-structures").get("description") as String
        assertTrue(generated.startsWith("## Crystal Structures in Material Engineering"))
        compose.onNodeWithText("Crystal Structures in Material Engineering").assertIsDisplayed()
        compose.onNodeWithContentDescription("Share").performClick()
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(generated))

        // Stored text: shown as it is, without asking the model.
        val stored = FirebaseFirestore.getInstance().document("$ROOT/StudyAnswers/topic-crystal-structures")
        stored.update("description", "Stored *study* notes")
        compose.onNodeWithContentDescription("Back").performClick()
        // Back finishes the study activity rather than leaving it under Home.
        assertTrue(study.isFinishing)
        compose.onAllNodesWithText("Crystal Structures")[0].performClick()
        compose.waitForIdle()
        study = TestDevice.follow(TopicStudyDetailActivity::class.java)
        compose.waitForIdle()
        compose.onNodeWithText("Stored study notes").assertIsDisplayed()
        assertEquals("Stored *study* notes", TestDevice.document("StudyAnswers/topic-crystal-structures").get("description"))

        // Flagged shouldUpdate: generated and saved again.
        stored.update("shouldUpdate", true)
        compose.onNodeWithContentDescription("Back").performClick()
        assertTrue(study.isFinishing)
        compose.onAllNodesWithText("Crystal Structures")[0].performClick()
        compose.waitForIdle()
        TestDevice.follow(TopicStudyDetailActivity::class.java)
        compose.waitForIdle()
        compose.onNodeWithText("Crystal Structures in Material Engineering").assertIsDisplayed()
        val again = TestDevice.document("StudyAnswers/topic-crystal-structures")
        // The regenerated text equals the first one, it is saved again, and shouldUpdate is
        // cleared to false.
        assertEquals(generated, again.get("description"))
        assertEquals(false, again.get("shouldUpdate"))
        // Three openings at 25 each: 100 - 75 = 25.
        assertEquals(25, coins())
    }

    /**
     * Opens study notes directly with Firestore unreachable, for a Topic built in the test, so
     * nothing needs to be read before launch.
     */
    @Test
    fun studyNotesOpenedOfflineShowTheReadErrorAndShareWithoutNull() {
        TestDevice.boot()
        FirebaseFirestore.getInstance().reachable = false
        TestDevice.launch(TopicStudyDetailActivity::class.java, Intent(app, TopicStudyDetailActivity::class.java)
            .putExtra("selectedTopic", Topic(id = "topic-crystal-structures", title = "Crystal Structures", type = "topic")))
        compose.waitForIdle()
        // The failed read of the notes shows an "Error: " line.
        compose.onNodeWithText("Error: ", substring = true).assertIsDisplayed()
        compose.onNodeWithContentDescription("Share").performClick()
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Sharing with no notes must not put the word null into the text.
        assertFalse(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("null"))
    }

    /**
     * Covers four cases on the Study tab: an offline badge tap, a failed debit write, a double
     * tap, and a debit with nobody signed in.
     */
    @Test
    fun studyTabOfflineShowsTheNetworkErrorAFailedDebitGivesTheCoinsBackAndTwoQuickTapsDebitOnce() {
        val home = TestDevice.startHome()
        // The device has lost its internet before the Study tab first appears.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Empty capabilities lack NET_CAPABILITY_INTERNET, so the active network counts as
        // offline.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        compose.onNodeWithText(home.getString(R.string.study_str), useUnmergedTree = true).performClick()
        compose.waitForIdle()
        // The coin badge shows the balance of 100; tapping it while offline shows the network
        // error, which OK dismisses.
        compose.onNodeWithText("100").performClick()
        compose.onNodeWithText(app.getString(R.string.network_error)).assertIsDisplayed()
        compose.onNodeWithText(app.getString(R.string.ok_str)).performClick()

        // The debit's server write fails: the local balance is given back, nothing opens.
        FirebaseFirestore.getInstance().reachable = false
        compose.onNodeWithText("Crystal Structures").performClick()
        compose.waitForIdle()
        // The failed write leaves the local balance at 100 and starts no activity.
        assertEquals(100, UserManager.user!!.coins)
        assertNull(shadowOf(app).nextStartedActivity)

        // A second tap before the first debit has run debits nothing more.
        FirebaseFirestore.getInstance().reachable = true
        // Takes the node's click action, so two taps run back to back with no wait between them.
        val tap = compose.onNodeWithText("Crystal Structures").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        tap()
        tap()
        compose.waitForIdle()
        // One debit of 25 in Firestore and in memory: the second tap charged nothing.
        assertEquals(75, coins())
        assertEquals(75, UserManager.user!!.coins)

        // With nobody signed in the debit throws: the coins are given back too, and the tap says so.
        FirebaseAuth.getInstance().signOut()
        // Signed out, the debit throws.
        compose.onNodeWithText("Crystal Structures").performClick()
        compose.waitForIdle()
        assertEquals(75, UserManager.user!!.coins)
        // The coins stay at 75 and a toast reports the error.
        assertEquals("Error fetching user", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Checks that the study header moves below a status bar and that the banner area ends above a
     * navigation bar.
     */
    @Test
    fun studyNotesKeepTheHeaderAndTheBannerClearOfTheSystemBars() {
        val home = TestDevice.startHome()
        compose.onNodeWithText(home.getString(R.string.study_str), useUnmergedTree = true).performClick()
        compose.onNodeWithText("Crystal Structures").performClick()
        compose.waitForIdle()
        val study = TestDevice.follow(TopicStudyDetailActivity::class.java)
        val content = study.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val back = compose.onNodeWithContentDescription("Back")
        // Top of the back icon before any insets are applied.
        val top = back.fetchSemanticsNode().boundsInWindow.top
        // A device with a 60px status bar and a 90px navigation bar.
        ViewCompat.dispatchApplyWindowInsets(content, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 60, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 90)).build())
        compose.waitForIdle()
        // The header moves down by exactly the 60px status bar.
        assertEquals(top + 60, back.fetchSemanticsNode().boundsInWindow.top)
        // The banner's area ends below the notes by a seventh of their height (weights 7 to 1).
        val notes = compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Crystal Structures in Material Engineering")))
            .fetchSemanticsNode().boundsInWindow
        // Notes' bottom plus a seventh of their height must not pass the top of the 90px
        // navigation bar.
        assertTrue(notes.bottom + notes.height / 7 <= content.height - 90)
    }

    /**
     * With 10 coins, below the 25-coin price, tapping a topic offers coins instead of opening the
     * notes; accepting the offer adds the shown amount.
     */
    @Test
    fun studyTopicWithFewerThan25CoinsOffersCoinsInsteadAndTheRewardIsCredited() {
        val home = TestDevice.startHome()
        // Firestore and the in-memory user are both set to 10, so the screen and the server agree.
        FirebaseFirestore.getInstance().document("$ROOT/AllUsers/$uid").update("coins", 10)
        UserManager.user!!.coins = 10
        compose.onNodeWithText(home.getString(R.string.study_str), useUnmergedTree = true).performClick()
        compose.onNodeWithText("Crystal Structures").performClick()
        compose.waitForIdle()

        // Nothing opened and nothing was debited.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(10, coins())
        compose.onNodeWithText(app.getString(R.string.more_coins)).assertIsDisplayed()
        compose.onNodeWithText(app.getString(R.string.out_of_coins)).assertIsDisplayed()
        // The offer's text is "+N"; for example "+20" gives an award of 20.
        val offer = compose.onNode(hasText("+", substring = true))
        val award = offer.fetchSemanticsNode().config[SemanticsProperties.Text].joinToString().removePrefix("+").toInt()
        offer.performClick()
        compose.waitForIdle()
        compose.onNodeWithText(app.getString(R.string.coins_awarded_str)).assertIsDisplayed()
        compose.onNodeWithText(app.getString(R.string.got_it)).performClick()
        compose.waitForIdle()
        // After the awarded dialog is dismissed, both Firestore and the screen show 10 + award.
        assertEquals(10 + award, coins())
        compose.onNodeWithText("${10 + award}").assertIsDisplayed()
    }

    /**
     * Typing into the search field filters the topics, and tapping the coin badge while online
     * offers more coins.
     */
    @Test
    fun studyTabSearchesTopicsAndItsCoinBadgeOffersCoins() {
        online()
        val home = TestDevice.startHome()
        compose.onNodeWithText(home.getString(R.string.study_str), useUnmergedTree = true).performClick()
        compose.waitForIdle()
        // The only node that accepts text input is the search field.
        compose.onNode(hasSetTextAction()).performTextInput("iron")
        compose.waitForIdle()
        compose.onNodeWithText("Iron-Carbon Phase Diagram").assertIsDisplayed()
        // "iron" matches the phase-diagram topic but not Crystal Structures.
        assertFalse(compose.onAllNodesWithText("Crystal Structures").fetchSemanticsNodes().isNotEmpty())

        // Online, the badge shows the more-coins message instead of the network error.
        compose.onNodeWithText("100").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(app.getString(R.string.more_coins_message)).assertIsDisplayed()
    }

    /**
     * The balance is read as a number through getDouble, then converted to Int.
     */
    private fun coins() = TestDevice.document("AllUsers/$uid").getDouble("coins")!!.toInt()

    /** The back or share icon of the answer details screen, by what it is described as. */
    private fun detailsIcon(description: String) = compose.onNode(hasContentDescription(description) and hasClickAction()
        and hasAnyAncestor(hasAnyDescendant(hasText(app.getString(R.string.details_str)))))

    /** The emulated device's active network reaches the internet. */
    private fun online() {
        // Gives the active network a capability set that includes NET_CAPABILITY_INTERNET, so the
        // app's network check passes.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** One step of the paused compose clock, with the main looper's pending tasks (Task callbacks). */
    private fun step() {
        // Each step advances the compose clock 100ms in two halves, running main-looper tasks
        // between them.
        compose.mainClock.advanceTimeBy(50)
        // The main looper does not run on its own while the compose clock is paused, so up to 30
        // queued tasks, such as Firebase Task callbacks, are run by hand.
        repeat(30) { shadowOf(Looper.getMainLooper()).runOneTask() }
        compose.mainClock.advanceTimeBy(50)
    }

    /**
     * Depth-first: a node's text comes before its children's text, and several text entries on one
     * node are joined with spaces.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) + node.children.flatMap { texts(it) }
}
