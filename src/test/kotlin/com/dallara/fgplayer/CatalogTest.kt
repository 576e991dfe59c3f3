package com.dallara.fgplayer

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/** Job 1: the catalog load, its cache and the parsing rules of fetchSeasons and fetchEpisodes. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("fgplayer", 0)

    /** Runs [block] with the catalog server out of reach: every connection goes to a closed port. */
    private fun <T> offline(block: () -> T): T {
        val old = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = Unit
        })
        try {
            return block()
        } finally {
            ProxySelector.setDefault(old)
        }
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tvShowsTheCachedCatalogWhenTheServerIsGone() {
        startApp()
        compose.waitForText("Сезон 3")
        offline {
            startApp()
            compose.waitForText("Сезон 3")
        }
    }

    @Test
    fun catalogParsingRules() = runBlocking {
        offline {
            // Offline with no cache: empty.
            assertEquals(emptyMap<Int, Int>(), runBlocking { fetchSeasons(prefs) })
            // A bad key anywhere empties the whole result, not a part of it.
            prefs.edit().putString("seasonsJsonCache", """{"1": 4, "x": 2}""")
                .putString("episodesJsonCache", """{"1": {"1": "Пилот"}, "2": {"y": "Серия"}}""").commit()
            assertEquals(emptyMap<Int, Int>(), runBlocking { fetchSeasons(prefs) })
            assertEquals(Pair(emptyMap<Int, Any>(), emptyMap<Int, Any>()), runBlocking { fetchEpisodes(prefs) })
            // An episode is an object (a missing title becomes "Серия N") or a plain title.
            prefs.edit().putString("seasonsJsonCache", """{"1": 2}""")
                .putString("episodesJsonCache", """{"1": {"1": "Пилот", "2": {"description": "Д"}}}""").commit()
            assertEquals(mapOf(1 to 2), runBlocking { fetchSeasons(prefs) })
            val (titles, descriptions) = runBlocking { fetchEpisodes(prefs) }
            assertEquals(mapOf(1 to mapOf(1 to "Пилот", 2 to "Серия 2")), titles)
            assertEquals(mapOf(1 to mapOf(1 to "", 2 to "Д")), descriptions)
        }
        // Online the server's catalog replaces the cache.
        assertEquals(mapOf(1 to 4, 2 to 5, 3 to 3), fetchSeasons(prefs))
        assertTrue(prefs.getString("seasonsJsonCache", "")!!.contains("\"3\""))
    }
}
