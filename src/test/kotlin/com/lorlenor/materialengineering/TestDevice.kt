package com.lorlenor.materialengineering

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SampleData
import com.lorlenor.materialengineering.models.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager

/**
 * Does what a device does at process start, before MainActivity: the androidx.startup provider
 * (WorkManager) is created, the framework credential service of the emulated device is off, the
 * Firestore stand-in holds the sample data and nobody is signed in. Then drives activities the way
 * the app starts them.
 */
object TestDevice {
    const val ROOT = "All_Apps/Material_Engineering_Quiz"

    val app: Application get() = ApplicationProvider.getApplicationContext()

    private var applyWrites: ObserverHandle? = null

    fun boot() {
        // Compose applies state written outside composition (taps, callbacks) through a dispatcher
        // it makes once per process; after an earlier test's looper dropped its message, it can
        // wait for good. Each emulated process applies them on its own main looper instead.
        applyWrites?.dispose()
        applyWrites = Snapshot.registerGlobalWriteObserver {
            Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() }
        }
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // androidx.startup and WorkManager keep process-wide singletons; a new emulated process
        // starts without them.
        for ((type, field) in listOf(
            AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance"
        )) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(
            InitializationProvider::class.java,
            "com.lorlenor.materialengineering.androidx-startup"
        )
        // The emulated device is online: its default network reaches the internet.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        )
        SampleData.load()
        FirebaseFirestore.getInstance().reachable = true
        FirebaseAuth.getInstance().apply { signOut(); reachable = true }
        UserManager.user = null
        running.clear()
    }

    /** Boots, starts the app from MainActivity (anonymous sign-in) and follows it to HomeActivity. */
    fun startHome(): HomeActivity {
        boot()
        launch(MainActivity::class.java)
        return follow(HomeActivity::class.java)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val running = mutableListOf<ActivityController<out Activity>>()

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { running += it }.setup().get().also { idle() }

    /**
     * The activity the app started last, checked to be [type], and launched; the activities that
     * finished meanwhile are destroyed, as the system would.
     */
    fun <T : Activity> follow(type: Class<T>, pauseBelow: Boolean = false): T {
        var intent = shadowOf(app).nextStartedActivity
        // A permission request is the system's dialog, not one of the app's screens.
        while (intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            intent = shadowOf(app).nextStartedActivity
        }
        assertNotNull("no activity was started", intent)
        assertEquals(type.name, intent.component?.className)
        running.removeAll { controller ->
            controller.get().isFinishing.also { if (it) controller.pause().stop().destroy() }
        }
        if (pauseBelow) running.filter { resumed(it) }.forEach { it.pause() }
        return launch(type, intent)
    }

    /** After the top activity finished: it goes, and the one below resumes. */
    fun back(): Activity {
        running.removeAll { controller ->
            controller.get().isFinishing.also { if (it) controller.pause().stop().destroy() }
        }
        return running.last().also { if (!resumed(it)) it.resume() }.get().also { idle() }
    }

    private fun resumed(controller: ActivityController<out Activity>) =
        (controller.get() as ComponentActivity).lifecycle.currentState == Lifecycle.State.RESUMED

    /** A stored document, read through the Firestore stand-in. */
    fun document(path: String): DocumentSnapshot {
        val task = FirebaseFirestore.getInstance().document("$ROOT/$path").get()
        idle()
        return task.result
    }
}
