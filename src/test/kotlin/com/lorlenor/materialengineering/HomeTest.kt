/*
 * Drives HomeActivity under Robolectric, reached the way the app reaches it: TestDevice.boot(),
 * MainActivity's sign-in, then the HomeActivity that MainActivity starts. The home() helper lets a
 * test seed Firestore or change device state after sign-in and before Home starts, so Home sees it
 * on its first load. Screens are read through texts(), which flattens the unmerged semantics tree
 * into row order, so a test can check what sits next to what. Started activities are read from the
 * application shadow's queue, and nextStartedActivity hands out each intent once.
 */
package com.lorlenor.materialengineering

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorlenor.materialengineering.gameplay.GamePlayActivity
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.Prefs
import com.lorlenor.materialengineering.models.Topic
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Date

/** The Home shell and the Home tab, each started from MainActivity on the sample data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class HomeTest {
    /**
     * Empty, because TestDevice launches the activities; the rule only finds their compositions
     * and waits on them.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Leaves no Compose work pending for the next test in this JVM. */
    @After
    fun settle() = compose.waitForIdle()

    /**
     * Resolved against the app itself, so expectations use the same resources as the screens.
     */
    private fun str(id: Int) = TestDevice.app.getString(id)

    /** Like TestDevice.startHome(), running [beforeHome] once signed in, before HomeActivity starts. */
    private fun home(beforeHome: (uid: String) -> Unit = {}): HomeActivity {
        TestDevice.boot()
        // Granted before anything launches, so Home starts with notifications allowed.
        shadowOf(TestDevice.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // An online device's default network reaches the internet (Robolectric's lists transports only).
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // MainActivity signs in here; only after this does currentUser exist for the callback
        // below.
        TestDevice.launch(MainActivity::class.java)
        // Runs before HomeActivity is built, so anything written here is in place for Home's first
        // read.
        beforeHome(FirebaseAuth.getInstance().currentUser!!.uid)
        // Home is built from the intent MainActivity started, and the composition is settled
        // before any test reads it.
        return TestDevice.follow(HomeActivity::class.java).also { compose.waitForIdle() }
    }

    /**
     * A getter, so it always uses TestDevice.app as it is at the time of the call.
     */
    private val connectivity get() = TestDevice.app.getSystemService(ConnectivityManager::class.java)!!

    /** Every text on screen, in tree order. */
    private fun texts(): List<String> {
        // Takes a node's own text values, joined with spaces, then walks its children depth-first,
        // so a row's texts come right after its title. In the unmerged tree each Text is its own
        // entry: a row yields "Attempt: " and "2" separately, not one merged string.
        fun of(node: SemanticsNode): List<String> =
            listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) +
                node.children.flatMap { of(it) }
        // Every root is walked, so texts in dialogs and sheets, which have roots of their own, are
        // included.
        return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { of(it) }
    }

    /**
     * Topic and chapter titles in the order the screen must show them. The last is the inactive
     * topic seeded by one test, which must not appear. Filtering texts() by this list removes the
     * per-row counts and labels.
     */
    private val titles = listOf(
        "Structure of Materials", "Crystal Structures", "Imperfections in Solids",
        "Properties of Materials", "Mechanical Properties", "Iron-Carbon Phase Diagram", "Old Topic"
    )

    @Test
    fun homeShellColoursItsBarsAndEachTabOpensItsScreen() {
        val home = home()
        assertEquals(home.getColor(R.color.primary_bg_color_light), home.window.statusBarColor)
        assertEquals(home.getColor(R.color.primary_bg_color_light), home.window.navigationBarColor)
        // Each tab label is tapped and a text that only its screen shows is looked for. Home comes
        // last, so the launch count below is read after a return to Home.
        for ((tab, shown) in listOf(
            R.string.history_str to str(R.string.previous_attempts),
            R.string.study_str to "25",
            R.string.profile_str to str(R.string.settings_str),
            R.string.home_str to "Last Accuracy: "
        )) {
            compose.onNodeWithText(str(tab), useUnmergedTree = true).performClick()
            compose.waitForIdle()
            assertTrue("${str(tab)} shows $shown", shown in texts())
        }
        assertEquals(1, Prefs(home).appLaunchCountPrefs) // counted once per launch, not per return to Home
    }

    @Test
    fun listsActiveTopicsByCreatedAtWithChapterHeadersAndEachRowsAttempts() {
        val db = FirebaseFirestore.getInstance()
        // Seeded before Home loads: an inactive topic, and two attempts on Crystal Structures at
        // minutes 1 and 2 with accuracies 40 and 80.
        home { uid ->
            db.document("${TestDevice.ROOT}/Topics/topic-old")
                .set(Topic(id = "topic-old", title = "Old Topic", active = false, type = "topic"))
            // The minute-2 attempt is the later one, so Home must report 80% as the last accuracy,
            // not 40%.
            for ((id, accuracy, minute) in listOf(Triple("a1", 40, 1), Triple("a2", 80, 2))) {
                db.document("${TestDevice.ROOT}/Attempts/$id").set(
                    Attempt(id, uid, topicId = "topic-crystal-structures", accuraccy = accuracy,
                        active = true, createdAt = Date(minute * 60_000L))
                )
            }
        }
        // Attempts load asynchronously; this waits up to 5 seconds for the row to show the later
        // attempt.
        compose.waitUntil(5_000) { "80%" in texts() }

        val shown = texts()
        // All six active titles appear, chapters and topics interleaved in createdAt order; "Old
        // Topic" is inactive and absent.
        assertEquals(titles.dropLast(1), shown.filter { it in titles })
        // Chapter rows are bare headers; topic rows carry their attempt count and last accuracy.
        val crystal = shown.indexOf("Crystal Structures")
        // The four entries after the title are that row's texts: a count of 2 attempts, and 80%
        // from the later one.
        assertEquals(listOf("Attempt: ", "2", "Last Accuracy: ", "80%"), shown.subList(crystal + 1, crystal + 5))
        assertEquals("Crystal Structures", shown[shown.indexOf("Structure of Materials") + 1])
        val mechanical = shown.indexOf("Mechanical Properties")
        // A topic without attempts still shows both labels, with 0 and 0%.
        assertEquals(listOf("Attempt: ", "0", "Last Accuracy: ", "0%"), shown.subList(mechanical + 1, mechanical + 5))
    }

    @Test
    fun searchFiltersTopicsByTitleAndANoMatchLeavesTheListEmpty() {
        home()
        // Upper-case input still finds "Iron-Carbon", so matching ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("CARBON")
        compose.waitForIdle()
        assertEquals(listOf("Iron-Carbon Phase Diagram"), texts().filter { it in titles })

        // Replacement rather than input, so the field holds "zinc" alone and not "CARBONzinc".
        compose.onNode(hasSetTextAction()).performTextReplacement("zinc")
        compose.waitForIdle()
        assertEquals(emptyList<String>(), texts().filter { it in titles })
    }

    @Test
    fun tappingATopicStartsTheQuizOnIt() {
        home()
        compose.onNodeWithText("Imperfections in Solids").performClick()

        // The quiz receives the whole Topic as the "selectedTopic" parcelable extra; only its id
        // is checked.
        val intent = shadowOf(TestDevice.app).nextStartedActivity
        assertEquals(GamePlayActivity::class.java.name, intent.component?.className)
        assertEquals("topic-imperfections-in-solids",
            intent.getParcelableExtra("selectedTopic", Topic::class.java)?.id)
    }

    @Test
    fun withNoCoinsTheCoinsDialogShowsInsteadOfTheQuiz() {
        // Written before Home starts, so the balance Home reads is already 0.
        home { uid -> FirebaseFirestore.getInstance().document("${TestDevice.ROOT}/AllUsers/$uid").update("coins", 0) }
        compose.onNodeWithText("Crystal Structures").performClick()
        compose.waitForIdle()

        compose.onNodeWithText(str(R.string.more_coins)).assertIsDisplayed()
        compose.onNodeWithText(str(R.string.out_of_coins)).assertIsDisplayed()
        // The tap opened the dialog and started no activity.
        assertNull(shadowOf(TestDevice.app).nextStartedActivity)
    }

    @Test
    fun withNoNetworkTheNetworkDialogShowsInsteadOfTheQuizOrTheCoinsDialog() {
        // The active network is removed after home() set up internet access but before Home
        // starts, so Home sees the device as offline.
        home { shadowOf(connectivity).setActiveNetworkInfo(null) }
        // Both the topic row and the "100" coin badge go through the network check. Each tap shows
        // the dialog, which is closed with OK before the next tap.
        for (tap in listOf("Crystal Structures", "100")) {
            compose.onNodeWithText(tap).performClick()
            compose.waitForIdle()
            compose.onNodeWithText(str(R.string.network_error_description)).assertIsDisplayed()
            compose.onNodeWithText(str(R.string.ok_str)).performClick()
            compose.waitForIdle()
        }
        assertNull(shadowOf(TestDevice.app).nextStartedActivity)
        // Neither tap reached the coins dialog.
        assertFalse(str(R.string.more_coins) in texts())
    }

    @Test
    fun coinBadgeRewardedAdCreditsTheOfferedCoinsAndTheBadgeShowsThem() {
        home()
        compose.onNodeWithText("100").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(str(R.string.more_coins_message)).assertIsDisplayed()
        // Exactly one text starts with "+", and that is the offer: "+20" gives 20.
        val offered = texts().single { it.startsWith("+") }.drop(1).toInt()

        compose.onNode(hasText("+$offered")).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(str(R.string.coins_awarded_str)).assertIsDisplayed()
        // The award dialog shows the credited amount.
        compose.onNodeWithText("$offered").assertIsDisplayed()
        compose.onNodeWithText(str(R.string.got_it)).performClick()
        compose.waitForIdle()

        // Firestore returns stored integers as Long, so 100 starting coins plus an offer of 20
        // read back as 120L.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val stored = TestDevice.document("AllUsers/$uid")
        assertEquals(100L + offered, stored.get("coins"))
        assertTrue(stored.get("lastCreditedAt") is Date)
        // The badge shows the new balance, 120 in that example, once the award dialog has closed.
        compose.onNodeWithText("${100 + offered}").assertIsDisplayed()
        assertFalse(str(R.string.coins_awarded_str) in texts())
    }

    @Test
    fun afterAQuizTheFeelingSheetLeadsHappyUsersToTheStorePage() {
        // Prefs reads the same stored values as Home, so it can set them before Home starts and
        // check them afterwards.
        val prefs = Prefs(TestDevice.app)
        // Setting userInteractionPrefs before Home starts is what brings up the feeling sheet.
        home { prefs.userInteractionPrefs = true }
        assertEquals(1, prefs.appLaunchCountPrefs)
        compose.onNodeWithText(str(R.string.user_feeling_message)).assertIsDisplayed()
        compose.onNodeWithText(str(R.string.happy)).performClick()
        compose.waitForIdle()

        compose.onNodeWithText(str(R.string.rate_us_message)).assertIsDisplayed()
        compose.onNodeWithText(str(R.string.rate_yes)).performClick()
        compose.waitForIdle()

        val intent = shadowOf(TestDevice.app).nextStartedActivity
        // Yes opens this package's store page as a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=${TestDevice.app.packageName}", intent.dataString)
        // The answer is recorded, and the launch count stays at 1 through the rating flow.
        assertEquals(1, prefs.userRateStatusPrefs)
        assertTrue(prefs.userRatedPrefs)
        assertEquals(1, prefs.appLaunchCountPrefs)
        assertFalse(str(R.string.user_feeling_message) in texts())
    }

    @Test
    fun homeAsksForNotificationsAndADenialIsKept() {
        // Home asks for POST_NOTIFICATIONS as it starts, and the shadow keeps that last request.
        val home = TestDevice.startHome()
        val request = shadowOf(home).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)

        // The denial goes straight to the activity's callback with the request's own code, as the
        // system dialog would return it.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        TestDevice.idle()
        // The denial is stored as notifications off.
        assertFalse(Prefs(home).userNotificationPrefs)
    }
}
