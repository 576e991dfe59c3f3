package com.dallara.fgplayer

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The phone-TV link: the TV started by MainActivity, the phone side driven through RemoteControlRuntime. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class RemoteLinkTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val rt = RemoteControlRuntime

    private fun startTv() {
        startApp()
        compose.waitForText("Сезон 3")
        compose.advance(500)
    }

    /** The phone finds the TV (NSD handed over at loopback) and tries [code]. */
    private fun pair(code: String) = runBlocking {
        rt.startPhone(app)
        rt.startDiscovery()
        // Under Robolectric discovery finds nothing by itself, so the TV is handed over only when
        // the list is empty; a second pair() in the same test reuses the TV already found.
        if (rt.discoveredTvs.value.isEmpty()) handOffTvToPhone(app)
        rt.pairByCode(code)
    }

    private fun send(command: RemoteCommand) = runBlocking { rt.sendCommand(command) }

    /**
     * By default updatedAt is now, newer than any point the TV saved, so the phone's position wins
     * when it is past 5 s.
     */
    private fun open(s: Int, e: Int, posMs: Long, updatedAt: Long = System.currentTimeMillis()) =
        assertTrue(send(RemoteCommand.OpenEpisode(s, e, posMs, 150_000L, updatedAt)).isSuccess)

    /** The position the TV's player starts episode [s]-[e] from, as the phone sees it. */
    private fun startPosition(s: Int, e: Int): Long {
        compose.waitFor("S$s E$e playing on the TV") {
            rt.tvPlayerState.value.let { it != null && it.season == s && it.episode == e && !it.loading }
        }
        return rt.tvPlayerState.value!!.positionMs
    }

    @Test
    fun phoneButtonOpensTheCodeAndTheRightCodePairs() {
        startTv()
        // A click, not D-pad steps: where focus lands at the start depends on when the catalog arrives.
        compose.onNodeWithText("Подключить телефон").performClick()
        compose.waitForText("Подключение телефона")
        val code = rt.pairingCode.value
        assertTrue(compose.shows(code) && compose.shows(rt.tvName.value))
        // A wrong code that can never equal the real one.
        val wrong = if (code == "1111") "2222" else "1111"
        assertEquals("Неверный код", pair(wrong).exceptionOrNull()?.message)
        assertNull(rt.connectedTv.value)
        assertTrue(pair(code).isSuccess)
        compose.waitForText("Телефон: ${Build.MODEL}")
    }

    @Test
    fun phoneCommandsDriveTheTvUntilForgotten() {
        startTv()
        assertTrue(pair(rt.pairingCode.value).isSuccess)
        open(1, 3, 40_000L)
        compose.waitForText(episodeLabel(1, 3))
        // The phone sent 40 s; the state may be read after the player has run on a little, hence
        // up to 45 s.
        assertTrue(startPosition(1, 3) in 40_000L..45_000L)

        // Down shows the controls, Right moves to "+10" (no seek yet), Select seeks.
        assertTrue(send(RemoteCommand.Down).isSuccess)
        compose.waitForText("+10")
        assertTrue(send(RemoteCommand.Right).isSuccess)
        compose.advance(500)
        // Read after Right and a 500 ms pause, so a seek by Right itself would already be in
        // `before` and fail the check below.
        val before = rt.tvPlayerState.value!!.positionMs
        assertTrue(send(RemoteCommand.Select).isSuccess)
        compose.waitFor("a +10 s seek", 3_000) { rt.tvPlayerState.value!!.positionMs >= before + 10_000L }
        rt.tvPlayerState.value!!.run { assertEquals(1 to 3, season to episode) }

        rt.disconnectTv()
        assertEquals("Нет подключения к телевизору", send(RemoteCommand.Down).exceptionOrNull()?.message)

        // The phone side starts again (another app instance): the remembered TV links without a code.
        rt.startPhone(object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
        })
        assertTrue(runBlocking { rt.reconnectTv() }.isSuccess)
        // The controls opened by Down before the disconnect are still up on the TV.
        assertTrue(compose.shows("Далее"))
        assertTrue(send(RemoteCommand.Back).isSuccess)
        compose.waitFor("the controls hidden by Back", 1_000) { !compose.shows("Далее") }
        rt.forgetTv()
        assertNull(rt.rememberedTv.value)
        // Once forgotten, neither commands nor a reconnect find a TV.
        assertTrue(send(RemoteCommand.Down).isFailure)
        assertTrue(runBlocking { rt.reconnectTv() }.isFailure)
    }

    @Test
    fun openEpisodeRules() {
        startTv()
        assertTrue(pair(rt.pairingCode.value).isSuccess)
        // Outside the catalog: nothing opens, nothing is published.
        open(9, 1, 40_000L)
        // Season 1 has episodes 1 to 4, so 0 and 5 are both outside it, like season 9.
        open(1, 0, 40_000L)
        open(1, 5, 40_000L)
        compose.advance(2_000)
        assertTrue(compose.shows("Выбери сезон"))
        assertNull(rt.tvPlayerState.value)

        // The phone's points past 5 s and newer than the TV's are taken (and saved as the TV's).
        open(1, 1, 30_000L)
        assertTrue(startPosition(1, 1) >= 30_000L)
        open(1, 3, 60_000L)
        assertTrue(startPosition(1, 3) >= 60_000L)
        // Not past 5 s, or older than the TV's: the TV's own saved point.
        open(1, 1, 5_000L)
        // Five seconds is not past 5 s, so the TV's own point for 1-1 (at least 30 s, saved by the
        // open above) is used; the upper bound leaves room for playback since then.
        assertTrue(startPosition(1, 1) in 30_000L until 50_000L)
        // updatedAt = 1 is older than any point the TV saved, so the phone's 100 s is ignored.
        open(1, 3, 100_000L, updatedAt = 1L)
        assertTrue(startPosition(1, 3) in 60_000L until 80_000L)
    }
}
