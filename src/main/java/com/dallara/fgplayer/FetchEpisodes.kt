package com.dallara.fgplayer

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.net.URL

/**
* Fetch episodes info (titles + descriptions) from remote JSON API with caching
*/
suspend fun CoroutineScope.fetchEpisodes(prefs: SharedPreferences): Pair<Map<Int, Map<Int, String>>, Map<Int, Map<Int, String>>> {
    // The cache is overwritten only by a downloaded body that parses whole; on a failed download
    // the previous body is reused, or an empty object.
    var downloaded: String? = null
    val jsonResult = runCatching {
        val result = URL("https://fg.example/api/episodes_new").readBytes().toString(Charsets.UTF_8)
        downloaded = result
        result
    }.recoverCatching {
        prefs.getString("episodesJsonCache", null) ?: "{}"
    }
    return jsonResult.mapCatching { json ->
        val obj = JSONObject(json)
        val titlesMap = mutableMapOf<Int, Map<Int, String>>()
        val descriptionsMap = mutableMapOf<Int, Map<Int, String>>()
        // A bad season key, a season value that is not an object, or a bad episode key makes the
        // whole result two empty maps.
        obj.keys().forEach { key ->
            val seasonNum = key.toInt()
            val episodesObj = obj.getJSONObject(key)
            val episodeTitleMap = mutableMapOf<Int, String>()
            val episodeDescMap = mutableMapOf<Int, String>()
            episodesObj.keys().forEach { epKey ->
                val epNum = epKey.toInt()
                val epObj = episodesObj.get(epKey)
                
                // Эпизод задан либо объектом с title/description, либо значением-названием
                if (epObj is JSONObject) {
                    // Missing title falls back to "Серия" plus the raw key, e.g. "Серия 3"; a
                    // missing description becomes empty.
                    episodeTitleMap[epNum] = epObj.optString("title", "Серия $epKey")
                    episodeDescMap[epNum] = epObj.optString("description", "")
                } else {
                    // Просто название
                    episodeTitleMap[epNum] = epObj.toString()
                    episodeDescMap[epNum] = ""
                }
            }
            // Both maps always get the same season and episode keys, so a title lookup implies a
            // description exists.
            titlesMap[seasonNum] = episodeTitleMap.toMap()
            descriptionsMap[seasonNum] = episodeDescMap.toMap()
        }
        downloaded?.let { prefs.edit().putString("episodesJsonCache", it).apply() }
        Pair(titlesMap.toMap(), descriptionsMap.toMap())
    }.getOrElse { Pair(emptyMap(), emptyMap()) }
}
