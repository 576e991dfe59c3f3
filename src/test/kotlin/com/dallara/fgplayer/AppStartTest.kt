/*
 * Starts the app under Robolectric with native graphics, once with TV qualifiers and once in the
 * default configuration. Each start is checked for its role's first-screen text, then the clock
 * moves 2 s and a PNG of the content view is saved into target/.
 */
package com.dallara.fgplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start in each role: the first screen with the catalog of stubs/, left as a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun screenshot(activity: MainActivity, name: String) {
        // getChildAt(0) is the view setContent placed under android.R.id.content; the !! fails the
        // test if that frame is missing.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // PNG is lossless, so quality 100 has no effect; each run overwrites the file of the same
        // name.
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The television qualifier puts the app in its TV role; the phone test below runs in the
     * default configuration.
     */
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tvStartsOnTheMenuWithTheCatalog() {
        val activity = startApp().get()
        compose.waitForText("Сезон 3")
        assertTrue(compose.shows("Выбери сезон"))
        // The screenshot is taken after this 2 s advance, so it shows the screen as it stands 2 s
        // on.
        compose.advance(2_000)
        screenshot(activity, "tv")
    }

    @Test
    fun phoneStartsOnTheCatalog() {
        val activity = startApp().get()
        compose.waitForText("Новый сосед")
        assertTrue(compose.shows("Подключить телевизор"))
        compose.advance(2_000)
        screenshot(activity, "phone")
    }
}
