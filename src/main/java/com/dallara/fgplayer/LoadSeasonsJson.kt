/*
 * Reads a JSON object of integer keys to integer values from the seasons endpoint and returns it
 * as a map. When offline it uses the seasonsJsonCache preference, or an empty object if there is
 * no cached copy.
 */
package com.dallara.fgplayer

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.net.URL

private class LoadSeasonsJson(private val prefs: SharedPreferences) : suspend (CoroutineScope) -> Map<Int, Int> {
    override suspend operator fun invoke(scope: CoroutineScope): Map<Int, Int> {
        // Network text is cached only once it parses whole, so a malformed response keeps the last
        // good cache.
        var downloaded: String? = null
        val rawJson = try {
            val text = URL("https://catalog.example/api/seasons").readText()
            downloaded = text
            text
        } catch (error: Throwable) {
            try {
                prefs.getString("seasonsJsonCache", null) ?: "{}"
            } catch (cacheError: Throwable) {
                // A failing preference read returns an empty map at once.
                return emptyMap()
            }
        }

        return try {
            val root = JSONObject(rawJson)
            val parsed = mutableMapOf<Int, Int>()
            // Example: {"1":10,"2":8} becomes {1=10, 2=8}. A non-integer key or value throws, and
            // the whole result becomes empty.
            root.keys().forEach { key -> parsed[key.toInt()] = root.getInt(key) }
            downloaded?.let { prefs.edit().putString("seasonsJsonCache", it).apply() }
            parsed
        } catch (parse: Throwable) {
            emptyMap()
        }
    }
}
