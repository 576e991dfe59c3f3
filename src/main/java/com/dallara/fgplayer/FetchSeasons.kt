package com.dallara.fgplayer

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.net.URL

/**
 * Fetch seasons list from remote JSON API with caching in SharedPreferences
 */
suspend fun CoroutineScope.fetchSeasons(prefs: SharedPreferences): Map<Int, Int> {
    // A failed download falls back to the last cached body, and with no cache to an empty object,
    // so the result is an empty map. Only a downloaded body that parses whole replaces the cache.
    var downloaded: String? = null
    val jsonResult = runCatching {
        val result = URL("https://fg.example/api/seasons").readBytes().toString(Charsets.UTF_8)
        downloaded = result
        result
    }.recoverCatching {
        prefs.getString("seasonsJsonCache", null) ?: "{}"
    }
    return jsonResult.mapCatching { json ->
        val obj = JSONObject(json)
        val map = mutableMapOf<Int, Int>()
        // Any non-numeric key or non-integer value fails the whole parse and yields an empty map,
        // not a partial one.
        obj.keys().forEach { key ->
            val seasonNum = key.toInt()
            val epCount = obj.getInt(key)
            map[seasonNum] = epCount
        }
        downloaded?.let { prefs.edit().putString("seasonsJsonCache", it).apply() }
        map.toMap()
    }.getOrElse { emptyMap() }
}
