/*
 * Exercises the Profile tab and the screens it opens, under Robolectric with native graphics so
 * views can be drawn into bitmaps. launch and follow keep every ActivityController in running, so
 * a test can pause, stop, restart or destroy activities as the system would. follow also closes
 * controllers whose activities are finishing, and @After closes whatever is left. Tests reach
 * Profile through home() and a tab tap, seed Firestore with seed(), and read started intents from
 * the application shadow's queue, which yields each intent once.
 */
package com.lorlenor.materialengineering

import android.Manifest
import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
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
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorlenor.materialengineering.TestDevice.ROOT
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.Prefs
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.lorlenor.materialengineering.models.Stat
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.profile.ChangeThemeActivity
import com.lorlenor.materialengineering.profile.MoreAppsActivity
import com.lorlenor.materialengineering.profile.UserNameActivity
import device.GoogleAccountCredentialProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    /**
     * Empty, because activities are built through Robolectric controllers; the rule only finds
     * their compositions.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Getters, so they follow the current app and user; uid changes when a Google sign-in moves
     * the session to another account.
     */
    private val app get() = TestDevice.app
    private val uid get() = FirebaseAuth.getInstance().currentUser!!.uid

    /**
     * Controllers of open activities, oldest first; follow removes the finished ones and
     * closeActivities closes the rest.
     */
    private val running = mutableListOf<ActivityController<out Activity>>()

    /** Like TestDevice.launch, keeping the controller to move the activity as the system would. */
    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { running += it }.setup().also { TestDevice.idle() }

    /** Like TestDevice.follow: the activity the app started last, checked to be [type], launched. */
    private fun <T : Activity> follow(type: Class<T>): ActivityController<T> {
        // Taking the intent off the queue means a later read sees only later starts.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        // Activities that have finished, such as MainActivity after it hands over to Home, are
        // closed before the next one is built.
        running.filter { it.get().isFinishing }.forEach { it.close(); running -= it }
        // Built from the app's own intent, so its extras reach the new activity.
        return launch(type, intent)
    }

    @After
    fun closeActivities() {
        // Closed newest first, so a screen on top closes before the screen beneath it.
        running.reversed().forEach { it.close() }
    }

    /** TestDevice.startHome, with the controllers kept. */
    private fun home(): ActivityController<HomeActivity> {
        // A fresh boot, then sign-in and Home, with both controllers kept.
        TestDevice.boot()
        launch(MainActivity::class.java)
        return follow(HomeActivity::class.java)
    }

    /**
     * Returns the Home controller with its Profile tab showing.
     */
    private fun profile() = home().also { tap(R.string.profile_str) }

    /** Answers the activity's pending permission request as the system dialog would; returns what it asked. */
    private fun answerPermissionRequest(activity: Activity, result: Int): List<String> {
        // A permission request reaches the shadow as a started activity carrying the request
        // action.
        val dialog = shadowOf(app).nextStartedActivity
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.action)
        val asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Replies as the permission dialog would, with one identical result per asked permission:
        // two permissions answered with PERMISSION_DENIED give [DENIED, DENIED].
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { result }))
        compose.waitForIdle()
        return asked.toList()
    }

    /** Taps the text [label]; on the Profile list ([scroll]) after scrolling to it. */
    private fun tap(label: Int, scroll: Boolean = false) {
        // The unmerged tree finds the label's own text node; scrolling first brings rows below the
        // fold into view.
        compose.onNodeWithText(app.getString(label), useUnmergedTree = true)
            .apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    /**
     * Pops the next started intent, or null when nothing was started.
     */
    private fun openedUrl(): String? = shadowOf(app).nextStartedActivity?.dataString

    /** One active attempt, one question attempt and one topic stat of [user]. */
    private fun seed(user: String) {
        val db = FirebaseFirestore.getInstance()
        // Fixed ids, so seeding again overwrites the same documents; the stat sits under the
        // user's own path, keyed by topic.
        db.document("$ROOT/Attempts/attempt-1").set(Attempt(id = "attempt-1", userId = user, topicId = "topic-1", active = true, createdAt = Date()))
        db.document("$ROOT/QuestionAttempts/qa-1").set(QuestionAttempt(id = "qa-1", userId = user, attemptId = "attempt-1", createdAt = Date()))
        db.document("$ROOT/All_User_Stats/$user/AllStats/topic-1").set(Stat(id = "stat-1", userId = user, topicId = "topic-1", createdAt = Date()))
        // Lets the writes finish before the test goes on.
        TestDevice.idle()
    }

    @Test
    fun nicknameIsSavedAndShownWhenComingBack() {
        val home = profile()
        compose.onAllNodesWithText("Anonymous").assertCountEquals(2) // name and email rows

        tap(R.string.name_str, scroll = true)
        // Home is paused and stopped as it would be under the name screen, so the later restart
        // shows whether Profile picks up the new name.
        home.pause().stop()
        follow(UserNameActivity::class.java)
        compose.onNode(hasSetTextAction()).performTextInput("Ada")
        tap(R.string.change_name)
        // Lets the save reach Firestore before the document is read.
        TestDevice.idle()
        val user = TestDevice.document("AllUsers/$uid")
        assertEquals("Ada", user.get("userName"))
        assertNotNull(user.getDate("updatedAt"))

        // Back closes the name screen, and Home is then brought back the way the system would.
        compose.onNodeWithContentDescription("Back").performClick()
        home.restart().start().resume()
        compose.waitForIdle()
        // The name label and "Ada" are on one merged node, so the name row shows the new name.
        compose.onNode(hasText(app.getString(R.string.name_str)) and hasText("Ada")).assertExists()
    }

    @Test
    fun aNicknameSavedOfflineKeepsTheOldNameAndSaysSo() {
        profile()
        tap(R.string.name_str, scroll = true)
        follow(UserNameActivity::class.java)
        val cached = UserManager.user!!.userName // no name yet: shown as "Anonymous"
        // From here on writes fail, so the save is attempted offline.
        FirebaseFirestore.getInstance().reachable = false
        compose.onNode(hasSetTextAction()).performTextInput("Ada")
        tap(R.string.change_name)
        TestDevice.idle()
        // The cached user keeps its old name, and a toast reports the failure.
        assertEquals(cached, UserManager.user!!.userName)
        assertEquals(app.getString(R.string.Something_went_wrong_str), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyNicknameIsRefused() {
        profile()
        tap(R.string.name_str, scroll = true)
        follow(UserNameActivity::class.java)
        // Saved with nothing typed.
        tap(R.string.change_name)
        TestDevice.idle()
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast())
        // No userName was written, so the field is absent.
        assertNull(TestDevice.document("AllUsers/$uid").get("userName"))
    }

    @Test
    fun notificationSwitchStoresThePreferenceAndAsksForThePermission() {
        // Home's own request at start is answered first, which also takes it off the queue, so the
        // request read later is the switch's.
        val home = home().get()
        answerPermissionRequest(home, PackageManager.PERMISSION_DENIED) // Home asks at start: declined
        tap(R.string.profile_str)
        val switch = compose.onNode(isToggleable()).performScrollTo()
        switch.assertIsOff() // the stored genNofiticatioPrefsName

        switch.performClick()
        compose.waitForIdle()
        // The preference is stored on the tap, before the permission is answered.
        assertTrue(Prefs(app).userNotificationPrefs)
        // Turning the switch on asks for POST_NOTIFICATIONS alone, and granting it leaves the
        // switch on.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answerPermissionRequest(home, PackageManager.PERMISSION_GRANTED))
        switch.assertIsOn()
        assertTrue(Prefs(app).userNotificationPrefs)

        // Turning it off stores false and asks for nothing.
        switch.performClick()
        compose.waitForIdle()
        switch.assertIsOff()
        assertFalse(Prefs(app).userNotificationPrefs)
        assertNull(shadowOf(app).nextStartedActivity) // nothing asked
    }

    @Test
    fun getCoinsRunsTheRewardedAdAndCreditsTheCoins() {
        val home = profile()
        // Bounds in the root, used only to compare vertical positions.
        fun top(label: Int) = compose.onNodeWithText(app.getString(label)).fetchSemanticsNode().boundsInRoot
        assertTrue(top(R.string.settings_str).bottom <= top(R.string.coins_str).top) // title above the list
        tap(R.string.get_coins, scroll = true)
        // Lets the offer load before it is read.
        TestDevice.idle()
        // The offer is the one node whose text contains "+", such as "+20".
        val reward = compose.onNode(hasText("+", substring = true))
        // Reads the node's first text afresh each time, so a changed offer would show up.
        fun shown() = reward.fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        val offered = shown()
        repeat(5) { // the Profile screen recomposes (here on pause and resume): the offer stays
            home.pause().resume()
            compose.waitForIdle()
            assertEquals(offered, shown())
        }
        // "+20" gives 20.
        val coins = offered.removePrefix("+").toInt()
        reward.performClick()
        TestDevice.idle()
        compose.onNodeWithText(app.getString(R.string.coins_awarded_str)).assertIsDisplayed()
        compose.onNodeWithText("$coins").assertIsDisplayed()
        // Read as a Number and converted, because Firestore returns integers as Long; 100 starting
        // coins plus 20 give 120.
        assertEquals(100L + coins, TestDevice.document("AllUsers/$uid").get("coins").let { (it as Number).toLong() })
    }

    @Test
    fun signUpWithGoogleLinksTheAccountOrSignsInToItAndMovesTheAnonymousData() {
        // A Google account nobody uses yet is linked to the anonymous user, who keeps the uid.
        val first = profile()
        // Kept for comparison, since linking must not change the uid.
        val linked = uid
        tap(R.string.signup_str, scroll = true)
        // Signs up with the account from GoogleAccountCredentialProvider, whose TEST_EMAIL the
        // stored user must then carry.
        tap(R.string.signup_with_google_str)
        TestDevice.idle()
        compose.onNodeWithText(app.getString(R.string.signup_success_title)).assertIsDisplayed()
        assertEquals(linked, uid)
        assertFalse(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        val user = TestDevice.document("AllUsers/$linked")
        assertEquals(GoogleAccountCredentialProvider.TEST_EMAIL, user.get("userEmail"))
        // The user's type becomes "SignIn".
        assertEquals("SignIn", user.get("type"))
        tap(R.string.done_str)
        compose.onNodeWithText(GoogleAccountCredentialProvider.TEST_EMAIL).assertIsDisplayed() // email row
        compose.onNodeWithText(app.getString(R.string.signup_str)).assertDoesNotExist()
        // The first Home is destroyed before a second session boots.
        first.pause().stop().destroy()

        // The same Google account from a new anonymous user (another install): the link fails, so
        // it signs in to the account's user, and the anonymous attempts and stats move there.
        profile()
        // A new anonymous uid after the fresh boot inside profile().
        val anonymous = uid
        // Anonymous data to be moved: an attempt, a question attempt and a stat.
        seed(anonymous)
        tap(R.string.signup_str, scroll = true)
        tap(R.string.signup_with_google_str)
        TestDevice.idle()
        compose.onNodeWithText(app.getString(R.string.signup_success_title)).assertIsDisplayed()
        // The session is now the linked account's user, not the anonymous one.
        assertEquals(linked, uid)
        assertEquals(linked, TestDevice.document("AllUsers/$linked").get("userId"))
        // Each seeded record now belongs to the linked uid; the stat was copied under the linked
        // user's path and keeps its id.
        assertEquals(linked, TestDevice.document("Attempts/attempt-1").get("userId"))
        assertEquals(linked, TestDevice.document("QuestionAttempts/qa-1").get("userId"))
        assertEquals("stat-1", TestDevice.document("All_User_Stats/$linked/AllStats/topic-1").get("id"))
    }

    @Test
    fun resetAndDeleteMarkTheAttemptsInactiveAndDeleteTheStats() {
        profile()
        // Each flow is checked the same way: reset through its red confirm button, then account
        // deletion through its own.
        for ((row, redButton) in listOf(
            R.string.reset_attempts_str to R.string.reset_str,
            R.string.delete_account_str to R.string.delete_str
        )) {
            // Seeded again before each flow, because the previous flow already removed the stat
            // and deactivated the attempt.
            seed(uid)
            tap(row, scroll = true)
            tap(redButton)
            TestDevice.idle()
            // Attempts are kept but marked inactive, while stats are deleted outright.
            assertEquals(false, TestDevice.document("Attempts/attempt-1").get("active"))
            assertFalse(TestDevice.document("All_User_Stats/$uid/AllStats/topic-1").exists())
        }
    }

    @Test
    fun cancelInTheResetDialogOnlyClosesIt() {
        profile()
        seed(uid)
        tap(R.string.reset_attempts_str, scroll = true)
        // Cancel instead of the red reset button.
        tap(R.string.cancel_str)
        TestDevice.idle()
        compose.onNodeWithText(app.getString(R.string.reset_attempts_description)).assertDoesNotExist()
        // The seeded data is untouched.
        assertEquals(true, TestDevice.document("Attempts/attempt-1").get("active"))
        assertTrue(TestDevice.document("All_User_Stats/$uid/AllStats/topic-1").exists())
    }

    @Test
    fun moreAppsAndLinksOpenTheirUrls() {
        profile()
        tap(R.string.rate_us, scroll = true)
        // Each link row opens its URL as the next started intent.
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", openedUrl())
        tap(R.string.privacy_policy_str, scroll = true)
        assertEquals("https://app-site.example/materialEngineering/privacy-policy", openedUrl())
        tap(R.string.support_str, scroll = true)
        assertEquals("https://app-site.example/materialEngineering/support", openedUrl())

        tap(R.string.more_apps_str, scroll = true)
        // More apps is a separate screen, and its entries open store pages.
        follow(MoreAppsActivity::class.java)
        compose.onNodeWithText("Strength of Materials Quiz").performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.example.strengthofmaterials", openedUrl())
    }

    @Test
    fun profileScreensKeepClearOfASideBarAndCloseWithTheCloseTransition() {
        profile()
        // Every screen opened from Profile is checked the same way.
        for ((row, screen) in listOf(
            R.string.name_str to UserNameActivity::class.java,
            R.string.more_apps_str to MoreAppsActivity::class.java,
            R.string.change_theme to ChangeThemeActivity::class.java
        )) {
            tap(row, scroll = true)
            // Followed with its controller kept, so the next follow closes it once it has
            // finished.
            val activity = follow(screen).get()
            // A 50px navigation bar at the side (as in landscape): the content moves clear of it.
            val back = compose.onNodeWithContentDescription("Back")
            // The Back button's left edge before any inset is applied.
            val left = back.fetchSemanticsNode().boundsInWindow.left
            // A 50 px left navigation-bar inset is sent to the content view's first child.
            ViewCompat.dispatchApplyWindowInsets(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0),
                WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(50, 0, 0, 0)).build())
            compose.waitForIdle()
            // The button moves right by exactly the inset: from x to x + 50.
            assertEquals(left + 50, back.fetchSemanticsNode().boundsInWindow.left)
            back.performClick()
            // Back finishes the screen.
            assertTrue(activity.isFinishing)
            // The screen's close transition slides it out to the right.
            val close = shadowOf(activity).getOverriddenActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE)
            assertEquals(android.R.anim.slide_out_right, close?.exitAnim)
        }
    }

    @Test
    fun changeThemeKeepsAppliesAndRecoloursTheChoice() {
        profile()
        tap(R.string.change_theme, scroll = true)
        follow(ChangeThemeActivity::class.java)
        // Each choice must be stored, applied through UiModeManager, and visible in the drawn
        // background.
        fun choose(label: Int, theme: String, nightMode: Int, background: Int) {
            tap(label)
            TestDevice.idle()
            assertEquals(theme, app.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).getString("theme_preference", null))
            assertEquals(nightMode, shadowOf(app.getSystemService(UiModeManager::class.java)).applicationNightMode)
            // The (recreated) screen's background, below its rows.
            val screen = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .single { it is ChangeThemeActivity }.window.decorView
            // The screen is the resumed ChangeThemeActivity found through the lifecycle monitor,
            // because applying a night mode can recreate the activity. Its decor view is drawn
            // into a bitmap and sampled at half width, three quarters of the way down: on a 400 x
            // 800 px view that is pixel (200, 600).
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            assertEquals(app.getColor(background), bitmap.getPixel(screen.width / 2, screen.height * 3 / 4))
        }
        choose(R.string.theme_dark, "DARK", UiModeManager.MODE_NIGHT_YES, R.color.primary_bg_color_dark)
        // With the device in its default light mode, the system choice shows the light background.
        choose(R.string.theme_system, "SYSTEM", UiModeManager.MODE_NIGHT_AUTO, R.color.primary_bg_color_light)
    }
}

