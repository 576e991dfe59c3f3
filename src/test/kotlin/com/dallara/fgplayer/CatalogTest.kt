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
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/** The catalog load, its cache and the parsing rules of fetchSeasons and fetchEpisodes. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Same prefs file as the app, so caches written here are what fetchSeasons and fetchEpisodes
     * read.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("fgplayer", 0)

    /** Runs [block] with every connection sent through the HTTP proxy at [address]. */
    private fun <T> through(address: SocketAddress, block: () -> T): T {
        // The old selector is restored in finally, so a failing block does not leave later tests
        // on the proxy.
        val old = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI, whatever its scheme or host, goes to the one proxy.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, address))
            // Failures need no bookkeeping; the connection error reaches the caller as is.
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = Unit
        })
        try {
            return block()
        } finally {
            ProxySelector.setDefault(old)
        }
    }

    /** Runs [block] with the catalog server out of reach: every connection goes to a closed port. */
    private fun <T> offline(block: () -> T): T = through(InetSocketAddress("127.0.0.1", 9), block)

    /**
     * Runs [block] with every connection answered with [body]: a proxy takes the CONNECT and speaks TLS
     * itself, with the stand-in server's certificate.
     */
    private fun <T> serverAnswers(body: String, block: () -> T): T {
        val pass = "fgstubs".toCharArray()
        // The keystore is found next to the file named by javax.net.ssl.trustStore; without that
        // property File gets null and throws.
        val keys = KeyStore.getInstance("JKS").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("keystore.jks").inputStream().use { load(it, pass) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // Null trust managers: this end only presents its own key and asks for no client
        // certificate.
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        // Port 0 picks any free port, bound to loopback only.
        val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                // accept fails once proxy.use closes the socket after the block, which ends the
                // loop and the thread.
                val socket = runCatching { proxy.accept() }.getOrNull() ?: break
                runCatching {
                    socket.use {
                        val request = socket.getInputStream().bufferedReader()
                        // Skips the CONNECT request up to its blank line; a stream closed early
                        // throws here, and runCatching drops that connection.
                        while (request.readLine().isNotEmpty()) Unit
                        // A 200 to CONNECT opens the tunnel; from here the client speaks TLS on
                        // this same socket.
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
                        // Wraps the accepted socket with autoClose false; socket.use closes the
                        // underlying socket.
                        val secure = tls.socketFactory.createSocket(socket, null, socket.port, false) as SSLSocket
                        secure.useClientMode = false
                        val inner = secure.inputStream.bufferedReader()
                        // The request inside the tunnel is read and ignored: every path gets the
                        // same body.
                        while (inner.readLine().isNotEmpty()) Unit
                        val bytes = body.toByteArray()
                        // Content-Length counts bytes, not characters, since the body may hold
                        // non-ASCII text; Connection: close stops the client reusing the tunnel.
                        secure.outputStream.write("HTTP/1.1 200 OK\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray() + bytes)
                        secure.close()
                    }
                }
            }
        }
        return proxy.use { through(proxy.localSocketAddress, block) }
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tvShowsTheCachedCatalogWhenTheServerIsGone() {
        // The first start is online and fills the cache; the second, offline, must still show
        // season 3 from it.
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
            // fetchEpisodes gives titles and descriptions as a pair, and both empty together.
            assertEquals(Pair(emptyMap<Int, Any>(), emptyMap<Int, Any>()), runBlocking { fetchEpisodes(prefs) })
            // An episode is an object (a missing title becomes "Серия N") or a plain title.
            prefs.edit().putString("seasonsJsonCache", """{"1": 2}""")
                .putString("episodesJsonCache", """{"1": {"1": "Пилот", "2": {"description": "Д"}}}""").commit()
            assertEquals(mapOf(1 to 2), runBlocking { fetchSeasons(prefs) })
            val (titles, descriptions) = runBlocking { fetchEpisodes(prefs) }
            assertEquals(mapOf(1 to mapOf(1 to "Пилот", 2 to "Серия 2")), titles)
            // A plain-string episode gets an empty description.
            assertEquals(mapOf(1 to mapOf(1 to "", 2 to "Д")), descriptions)
        }
        // Online the server's catalog replaces the cache.
        assertEquals(mapOf(1 to 4, 2 to 5, 3 to 3), fetchSeasons(prefs))
        assertTrue(prefs.getString("seasonsJsonCache", "")!!.contains("\"3\""))
        // Kept to compare with the offline read at the end.
        val episodes = fetchEpisodes(prefs)
        // A body that doesn't parse leaves the good cache for the next offline start.
        serverAnswers("""{"error": "busy"}""") {
            // A body of the wrong shape gives empty results; the offline reads below show the
            // cache was not touched.
            assertEquals(emptyMap<Int, Int>(), runBlocking { fetchSeasons(prefs) })
            assertEquals(Pair(emptyMap<Int, Any>(), emptyMap<Int, Any>()), runBlocking { fetchEpisodes(prefs) })
        }
        offline {
            assertEquals(mapOf(1 to 4, 2 to 5, 3 to 3), runBlocking { fetchSeasons(prefs) })
            assertEquals(episodes, runBlocking { fetchEpisodes(prefs) })
        }
    }
}
