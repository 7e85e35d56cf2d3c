package com.lorlenor.materialengineering

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
    @get:Rule
    val compose = createEmptyComposeRule()

    private var screen = 0

    @Test
    fun tour() {
        TestDevice.boot()
        show("MainActivity", TestDevice.launch(MainActivity::class.java))
        val home = TestDevice.follow(HomeActivity::class.java)
        show("Home", home)
        for (tab in listOf(R.string.history_str, R.string.study_str, R.string.profile_str)) {
            val label = home.getString(tab)
            compose.onNodeWithText(label, useUnmergedTree = true).performClick()
            show(label, home)
        }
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
        val file = File("target/screenshots/%02d-%s.png".format(screen, name.replace(Regex("\\W+"), "_")))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  [screenshot ${file.absolutePath}]")
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }
        ) + node.children.flatMap { texts(it) }
}
