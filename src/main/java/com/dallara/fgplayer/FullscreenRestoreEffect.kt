/*
 * Reverts fullscreen playback on the given activity when its composition effect is disposed. It
 * shows the system bars, fits content inside them and resets cutout handling.
 */
package com.dallara.fgplayer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class FullscreenRestoreEffect(
    private val currentActivity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        currentActivity?.let { activityRef ->
            val window = activityRef.window
            WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
            WindowCompat.setDecorFitsSystemWindows(window, true)
            if (Build.VERSION.SDK_INT >= 28) {
                // The cutout mode field exists from API 28, and the edited attributes only apply
                // once they are assigned back to the window.
                val attrs = window.attributes
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                window.attributes = attrs
            }
            // Portrait is forced whatever orientation the activity had before fullscreen.
            activityRef.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
