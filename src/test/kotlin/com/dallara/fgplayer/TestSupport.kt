package com.dallara.fgplayer

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress
import java.time.Duration

/**
 * Runs app time [ms] ahead in small steps: Compose's clock (the screens' delays) and Robolectric's
 * (the player), leaving the loader threads real time.
 */
fun ComposeTestRule.advance(ms: Long, step: Long = 50) {
    var t = 0L
    while (t < ms) {
        mainClock.advanceTimeBy(step)
        // Both clocks move by the same step, so Compose's delays and the player's looper work stay
        // in step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        // Real time for the loader threads: every 50 ms step of app time costs at least 3 ms, e.g.
        // 60 ms for advance(1_000).
        Thread.sleep(3)
        t += step
    }
}

/** Advances app time until [cond] holds, failing after [maxMs] of it. */
fun ComposeTestRule.waitFor(what: String, maxMs: Long = 30_000, cond: () -> Boolean) {
    var t = 0L
    while (!cond()) {
        // The condition is checked before any time runs, so one already true costs nothing; maxMs
        // = 30_000 allows up to 300 rounds of 100 ms.
        check(t < maxMs) { "timed out waiting for $what" }
        advance(100)
        t += 100
    }
}

fun ComposeTestRule.shows(text: String) =
    onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, maxMs: Long = 30_000) = waitFor("\"$text\"", maxMs) { shows(text) }

fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Presses keys on the activity, down then up, as a remote does. */
fun ComposeTestRule.press(activity: MainActivity, vararg codes: Int) = codes.forEach { code ->
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    advance(200)
}

/**
 * Under Robolectric the network's part of NSD is the host's: hands the TV's registered service to
 * the phone's discovery and resolve listeners, at loopback.
 */
fun handOffTvToPhone(context: Context) {
    val type = "_fgplayer._tcp"
    val nsd = Shadow.extract<ShadowNsdManager>(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
    val key = NsdServiceInfo().apply { serviceName = RemoteControlRuntime.tvName.value; serviceType = type }
    // The registration listener is looked up by service name and type; !! fails here if the TV has
    // not registered yet.
    val registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
    val found = NsdServiceInfo().apply { serviceName = registered.serviceName; serviceType = type }
    nsd.getDiscoveryListeners(type)!!.forEach { it.onServiceFound(found) }
    val resolved = NsdServiceInfo().apply {
        serviceName = registered.serviceName; serviceType = type
        // The port is the one the TV registered, so the phone reaches the TV's own server at
        // loopback.
        host = InetAddress.getByName("127.0.0.1"); port = registered.port
    }
    nsd.getResolveListeners(found)!!.forEach { it.onServiceResolved(resolved) }
}
