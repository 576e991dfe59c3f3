package com.dallara.fgplayer

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_MENU
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch

/** The TV menu from the app's start: browse, settings, continue watching and recent, random. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvMenuTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var app: ActivityController<MainActivity>? = null
    private lateinit var tv: MainActivity

    private fun keys(vararg codes: Int) = compose.press(tv, *codes)
    private fun shows(text: String) = compose.shows(text)
    private fun gone(text: String) = compose.waitFor("\"$text\" gone") { !shows(text) }

    /** Holds every connection back while shut: the catalog comes late, as over a slow network. */
    private var gate = CountDownLatch(0)
    private val oldSelector = ProxySelector.getDefault()

    @Before fun slowNetwork() = ProxySelector.setDefault(object : ProxySelector() {
        // Every connection's proxy lookup waits here until the gate opens; NO_PROXY then sends it
        // directly.
        override fun select(uri: URI) = listOf(Proxy.NO_PROXY).also { gate.await() }
        override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = Unit
    })

    /**
     * The next test must not inherit a selector that blocks on this test's gate.
     */
    @After fun restoreNetwork() = ProxySelector.setDefault(oldSelector)

    /**
     * Starts the app (a restart: the last activity ends first) with the catalog coming after the menu's first
     * second; focus still lands on the first season tile.
     */
    private fun start() {
        // A fresh, shut gate before the app starts, so its first catalog requests wait.
        gate = CountDownLatch(1)
        // Null on the first start; on a restart the last activity goes through pause, stop and
        // destroy first.
        app?.pause()?.stop()?.destroy()
        app = startApp().also { tv = it.get() }
        // The menu runs a full second without a catalog, then the gate opens.
        compose.advance(1_000)
        gate.countDown()
        compose.waitForText("Сезон 3")
        compose.advance(500)
        val focused = compose.onAllNodes(isFocused()).fetchSemanticsNodes()
        // Focus must sit on the first season tile even though the tiles appeared late.
        assertTrue(focused.any { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Сезон 1" })
    }

    /** From the season tiles: plays episode [e] of season 1, seeks +10 s and goes back to the menu. */
    private fun watch(e: Int) {
        keys(KEYCODE_DPAD_CENTER)
        compose.advance(500)
        // Three Lefts first, so the Rights count from the row's first episode.
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT)
        repeat(e - 1) { keys(KEYCODE_DPAD_RIGHT) }
        keys(KEYCODE_ENTER)
        gone("Выбери сезон")
        compose.advance(1_500)
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_BACK)
        compose.waitForText("Выбери сезон")
        compose.advance(500)
    }

    @Test
    fun browseSeasonsAndEpisodesInRowsThenInTheGrid() {
        start()
        keys(KEYCODE_ENTER)
        compose.waitForText("Серии сезона 1")
        assertTrue(shows("Новый сосед") && shows("Ночной звонок"))
        // In rows Up goes back to the seasons.
        keys(KEYCODE_DPAD_UP)
        gone("Серии сезона 1")
        keys(KEYCODE_MENU)
        compose.advance(300)
        // Settings rows: autoplay, after-episode mode, catalog view, clear, name; three Downs
        // reach the catalog view.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_ENTER)
        assertTrue(shows("Вид каталога: сетка") && shows("Сетка: сезоны и серии"))
        keys(KEYCODE_BACK)
        compose.advance(500)
        // From the settings card down into the season grid, to season 2 (5 episodes).
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_ENTER)
        compose.waitForText("Серии сезона 2")
        compose.advance(500)
        // Right to episode 5; in the grid Up steps a row back to episode 1, the panel stays.
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP)
        assertTrue(shows("Серии сезона 2"))
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_ENTER)
        compose.waitForText("Сезон 2 · Серия 2")
        gone("Выбери сезон")
        compose.advance(1_000)
        // The player's controls show the episode picked.
        keys(KEYCODE_DPAD_DOWN)
        assertTrue(shows("Ярмарка"))
    }

    @Test
    fun settingsDoWhatTheySayAndSurviveARestart() {
        start()
        keys(KEYCODE_MENU)
        compose.waitForText("Настройки")
        keys(KEYCODE_DPAD_DOWN, KEYCODE_ENTER)
        // Each Down and Enter moves to the next row and toggles it: autoplay, then random, then
        // grid.
        assertTrue(shows("Автопереход выключен") && shows("Выключен"))
        keys(KEYCODE_DPAD_DOWN, KEYCODE_ENTER)
        assertTrue(shows("После серии: случайно") && !shows("По порядку"))
        keys(KEYCODE_DPAD_DOWN, KEYCODE_ENTER)
        assertTrue(shows("Вид каталога: сетка") && shows("Сетка: сезоны и серии"))
        // Nothing watched: the clear row does nothing.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_ENTER)
        assertTrue(shows("Нечего сбрасывать") && !shows("сброшено"))
        keys(KEYCODE_DPAD_DOWN, KEYCODE_ENTER)
        // The last row shows the TV's name.
        assertTrue(shows("Family Guy TV"))
        keys(KEYCODE_BACK, KEYCODE_BACK)
        gone("Настройки")

        // A restart: the three toggled settings must come back as saved.
        start()
        keys(KEYCODE_MENU)
        compose.waitForText("Настройки")
        assertTrue(shows("Выключен") && !shows("По порядку") && shows("Сетка: сезоны и серии"))
    }

    @Test
    fun continueWatchingAndRecentEpisodesTillCleared() {
        start()
        watch(1)
        // "0:1" matches a saved time from 0:10 to 0:19.
        assertTrue(shows("S1 · E1 · 0:1"))
        // Up to the continue card, then right along the cards to the recent one.
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER)
        compose.waitForText("Недавние")
        assertTrue(shows("Сезон 1 · Серия 1") && shows("Новый сосед"))
        keys(KEYCODE_BACK)
        compose.advance(500)
        // Three Lefts back along the cards to the continue card.
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_ENTER)
        gone("Выбери сезон")
        // The episode resumes at the saved point: the controls' time is past 0:10 at once.
        keys(KEYCODE_DPAD_DOWN)
        compose.waitFor("the resumed time", 3_000) { shows("0:1") }
        keys(KEYCODE_BACK, KEYCODE_BACK)
        compose.waitForText("Выбери сезон")
        compose.advance(500)

        keys(KEYCODE_MENU)
        compose.advance(300)
        // Four Downs reach the clear row.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_ENTER)
        assertTrue(shows("Продолжить просмотр сброшено"))
        // The continue card is gone from the menu.
        assertFalse(shows("S1 · E1"))
        keys(KEYCODE_BACK)
        compose.advance(500)
        keys(KEYCODE_DPAD_LEFT, KEYCODE_ENTER)
        compose.waitForText("Пока ничего не смотрели")
    }

    @Test
    fun randomPlayOpensAnEpisodeOfTheCatalog() {
        val titles = listOf(
            "Новый сосед", "Короткий ролик", "Ночной звонок", "Ключ от чердака", "Возвращение", "Ярмарка",
            "Потерянная плёнка", "Гроза", "Финал сезона", "Переезд", "Старый друг", "Последний рейс"
        )
        start()
        // Nothing watched: Up from the seasons lands on "Случайная".
        keys(KEYCODE_DPAD_UP, KEYCODE_ENTER)
        // Random play: any catalog title counts, whichever opened.
        compose.waitFor("a catalog title", 2_000) { titles.any(::shows) }
        gone("Выбери сезон")
    }

    @Test
    fun recentKeepsOneEntryPerEpisodeNewestFirstAcrossARestart() {
        start()
        watch(1)
        watch(3)
        // Episode 1 watched twice: it keeps one entry, and as the newest it comes before episode
        // 3.
        watch(1)
        start()
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER)
        compose.waitForText("Недавние")
        val rows = compose.onAllNodesWithText("Сезон 1 · Серия", substring = true, useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("Сезон 1 · Серия 1", "Сезон 1 · Серия 3"), rows)
    }
}
