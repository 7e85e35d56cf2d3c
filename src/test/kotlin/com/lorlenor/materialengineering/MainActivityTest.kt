/*
 * Covers MainActivity's start under Robolectric. In the first case, anonymous sign-in creates the
 * stored user and hands over to Home. In the second, a failed sign-in shows an error dialog
 * instead. Each test boots a fresh device first, then checks the stored user document and the
 * app's started-activity queue.
 */
package com.lorlenor.materialengineering

import android.content.res.Configuration
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.auth.FirebaseAuth
import com.lorlenor.materialengineering.models.User
import com.lorlenor.materialengineering.models.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Leaves no Compose work pending for the next test in this JVM. */
    @After
    fun settle() = compose.waitForIdle()

    /**
     * Runs before every test, so each launch starts from a fresh TestDevice.boot().
     */
    @Before
    fun boot() = TestDevice.boot()

    @Test
    fun signsInAnonymouslyCreatesTheUserWith100CoinsAndOpensHome() {
        val main = TestDevice.launch(MainActivity::class.java)
        compose.waitForIdle()

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The stored user document, mapped to User; it must exist once the launch has settled.
        val user = TestDevice.document("AllUsers/$uid").toObject(User::class.java)!!
        assertEquals(100, user.coins)
        assertEquals("Anonymous", user.type)
        assertEquals(uid, UserManager.user?.id)
        // Reading nextStartedActivity removes the Home intent from the queue, so a null after the
        // configuration change means Home was not started again.
        assertEquals(HomeActivity::class.java.name, shadowOf(TestDevice.app).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)

        // The system turns dark mode on while the screen still shows: it recomposes, but neither
        // signs in nor opens Home again.
        main.window.decorView.dispatchConfigurationChanged(Configuration(main.resources.configuration).apply {
            uiMode = Configuration.UI_MODE_TYPE_NORMAL or Configuration.UI_MODE_NIGHT_YES
        })
        compose.waitForIdle()
        assertNull(shadowOf(TestDevice.app).nextStartedActivity)
    }

    @Test
    fun failedSignInShowsTheErrorDialogWhoseCloseDismissesIt() {
        // Set before launch, so the very first sign-in attempt fails.
        FirebaseAuth.getInstance().reachable = false
        TestDevice.launch(MainActivity::class.java)
        compose.waitForIdle()

        compose.onNodeWithText(TestDevice.app.getString(R.string.Something_went_wrong_str)).assertIsDisplayed()
        compose.onNodeWithText(TestDevice.app.getString(R.string.anonymous_signin_err)).assertIsDisplayed()
        compose.onNodeWithText(TestDevice.app.getString(R.string.try_again_str)).assertIsDisplayed()
        compose.onNodeWithText(TestDevice.app.getString(R.string.close_str)).performClick()
        compose.waitForIdle()
        // Close only dismisses the dialog and starts nothing.
        assertNull(shadowOf(TestDevice.app).nextStartedActivity)
    }
}
