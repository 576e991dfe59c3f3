/*
 * Drives the phone role end to end under Robolectric: catalog browsing and playback, player
 * gestures and saved progress, pairing with a TV started in the same process, and the remote's
 * buttons. The clock moves only by hand, so helpers advance it after each action before asserting.
 * Tests needing a TV start one through RemoteControlRuntime. remoteDrivesThePairedTv collects what
 * the TV receives into commands, and tearDown cancels that collector and shuts the runtime down so
 * no link carries into the next test.
 */
package com.dallara.fgplayer

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.percentOffset
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** The phone's catalog and player, pairing with a TV, and the remote. */
@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Synchronized because the collector appends from an IO thread while the test thread reads its
     * size and entries.
     */
    private val commands = Collections.synchronizedList(mutableListOf<RemoteCommand>())
    /**
     * This scope is independent of the compose rule, so tearDown must cancel it.
     */
    private val collector = CoroutineScope(Dispatchers.IO)

    // Time moves only with advance(): left to run on its own, the clock kept Compose from idling
    // after the player.
    @Before fun setUp() {
        compose.mainClock.autoAdvance = false
    }

    @After fun tearDown() {
        collector.cancel()
        RemoteControlRuntime.shutdown()
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        // Each click moves the clock 300 ms, so its effects are drawn before the next lookup.
        compose.advance(300)
    }

    /**
     * x is a fraction of the root's width, always at half height: 0.25 lands in the left half, 0.8
     * in the right.
     */
    private fun tap(x: Float, double: Boolean = false) = compose.onRoot().performTouchInput {
        if (double) doubleClick(percentOffset(x, 0.5f)) else click(percentOffset(x, 0.5f))
    }

    /** Seconds of the player's "m:ss / m:ss". */
    private fun shownSeconds(): Int {
        // useUnmergedTree reaches the time Text itself; the first node containing " / " is the one
        // read.
        val text = compose.onAllNodes(hasText(" / ", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .first().config[SemanticsProperties.Text].joinToString()
        // Example: "1:05 / 2:00" gives m = 1 and s = 05, so 65 is returned; only the part before
        // the slash counts.
        val (m, s) = Regex("""(\d+):(\d\d) /""").find(text)!!.destructured
        return m.toInt() * 60 + s.toInt()
    }

    /** Opens the sheet, hands the TV over to its discovery and enters [code]. */
    private fun pair(activity: MainActivity, code: String): String {
        click("Подключить телевизор")
        handOffTvToPhone(activity)
        // The name comes from the runtime's TV side and is the one the phone should list as found.
        val name = RemoteControlRuntime.tvName.value
        compose.waitForText("Найдено: $name")
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        click("Подключиться")
        // Waits until the connecting label is gone, whether the code was accepted or rejected, so
        // callers can check either outcome.
        compose.waitFor("pairing with $code") { !compose.shows("Подключаемся…") }
        return name
    }

    /** The bar names the linked TV and the sheet is gone. */
    private fun waitForLink(name: String) {
        compose.waitForText("Телевизор: $name")
        compose.waitFor("sheet closed") { !compose.shows("Найдено") }
    }

    @Test
    fun catalogListsSeasonsAndPlaysAnEpisode() {
        startApp()
        compose.waitForText("Новый сосед")
        assertTrue(listOf("Сезон 1", "Сезон 2", "Сезон 3", "Короткий ролик").all(compose::shows))
        click("Сезон 2")
        assertTrue(compose.shows("Возвращение"))
        assertFalse(compose.shows("Новый сосед"))
        click("Ярмарка")
        compose.waitForText("Сезон 2 · Серия 2")
        compose.waitFor("playing") {
            compose.onAllNodesWithContentDescription("Пауза").fetchSemanticsNodes().isNotEmpty()
        }
        val start = shownSeconds()
        compose.advance(3_000)
        // 3 s of clock must show at least 2 s of progress, allowing for start-up and whole-second
        // rounding.
        assertTrue(shownSeconds() >= start + 2)
    }

    @Test
    fun playerTapsSeeksGoesLandscapeAndSavesProgress() {
        val activity = startApp().get()
        compose.waitForText("Новый сосед")
        click("Новый сосед")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        compose.waitForText("/ 2:00")
        // A tap hides the controls, the next shows them again.
        tap(0.25f)
        compose.advance(500)
        // The episode heading belongs to the controls, so its absence means they are hidden.
        assertFalse(compose.shows("Сезон 1 · Серия 1"))
        tap(0.25f)
        compose.advance(500)
        assertTrue(compose.shows("Сезон 1 · Серия 1"))
        // A double tap on the right half goes 10 s on.
        val before = shownSeconds()
        tap(0.8f, double = true)
        compose.advance(100)
        // The +10 сек hint is up 100 ms after the double tap; the seek is checked after 600 ms
        // more.
        assertTrue(compose.shows("+10 сек"))
        compose.advance(600)
        assertTrue(shownSeconds() >= before + 10)
        // Back saves the point, which the catalog shows, and the screen turns portrait again.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Каталог")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Read back in the catalog, where the saved point of the episode is shown.
        val saved = shownSeconds()
        assertTrue(saved >= before + 10)
        // Opened again, the episode resumes there.
        click("Новый сосед")
        compose.waitForText("/ 2:00")
        assertTrue(shownSeconds() >= saved)
    }

    @Test
    fun pairsWithATvThenRetriesForgetsAndReconnects() {
        val activity = startApp().get()
        compose.waitForText("Подключить телевизор")
        RemoteControlRuntime.startTv(activity)
        val code = RemoteControlRuntime.pairingCode.value
        // Any code but the TV's is wrong: 1111 is used only when the real code is 0000, so the
        // first try always fails.
        val name = pair(activity, if (code == "0000") "1111" else "0000")
        assertTrue(compose.shows("Неверный код"))
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        click("Подключиться")
        waitForLink(name)
        // The TV goes away: a retry fails.
        RemoteControlRuntime.shutdown()
        RemoteControlRuntime.startPhone(activity)
        // After shutdown and a fresh phone start, the phone still remembers the TV but is not
        // linked to it.
        compose.waitForText("$name не подключён")
        click("Подключиться снова")
        compose.waitForText("Не удалось подключиться")
        // Back on a new port: found again, it takes the remembered phone without a code.
        RemoteControlRuntime.startTv(activity)
        handOffTvToPhone(activity)
        click("Подключиться снова")
        compose.waitForText("Телевизор: $name")
        click("Отключить")
        click("Забыть телевизор")
        // Disconnect then forget returns the phone to its first, unpaired state.
        compose.waitForText("Подключить телевизор")
    }

    @Test
    fun remoteDrivesThePairedTv() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("fgplayer", Context.MODE_PRIVATE)
            .edit().putString("recentEpisodes", "[[1,2,12000,20000,1234]]").commit()
        val activity = startApp().get()
        compose.waitForText("Короткий ролик")
        RemoteControlRuntime.startTv(activity)
        // Collection starts before pairing, so the first command the TV receives is caught.
        collector.launch { RemoteControlRuntime.tvCommands.collect { commands.add(it) } }
        waitForLink(pair(activity, RemoteControlRuntime.pairingCode.value))
        // The episode opens on the TV from the phone's saved point.
        click("Короткий ролик")
        compose.waitFor("OpenEpisode") { commands.size == 1 }
        assertEquals(RemoteCommand.OpenEpisode(1, 2, 12_000, 20_000, 1234), commands[0])
        val buttons = listOf(
            "Вверх" to RemoteCommand.Up, "Влево" to RemoteCommand.Left, "OK" to RemoteCommand.Select,
            "Вправо" to RemoteCommand.Right, "Вниз" to RemoteCommand.Down, "Назад" to RemoteCommand.Back
        )
        // OK and Назад are text buttons and the arrows icons found by content description. Each
        // press must raise the count by one before the next, so commands ends in button order.
        buttons.forEachIndexed { i, (label, _) ->
            compose.advance(300)
            if (label == "OK" || label == "Назад") compose.onNodeWithText(label).performClick()
            else compose.onNodeWithContentDescription(label).performClick()
            compose.waitFor(label) { commands.size == i + 2 }
        }
        assertEquals(buttons.map { it.second }, commands.drop(1))
        // The TV's state shows on the remote.
        RemoteControlRuntime.updateTvPlayerState(RemotePlayerState(true, 2, 4, 65_000, 111_000, true, false, false, 1L))
        compose.waitForText("Сезон 2 · Серия 4")
        assertTrue(compose.shows("1:05 / 1:51") && compose.shows("Воспроизведение"))
        // With the TV gone a command fails visibly.
        RemoteControlRuntime.shutdown()
        compose.waitForText("Телевизор не подключён")
        // With the TV gone, a button press must report the lost link instead of failing silently.
        click("OK")
        compose.waitForText("Нет подключения к телевизору")
    }
}
