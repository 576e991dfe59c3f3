/*
 * Builds two maps keyed by season number and then episode number, titles first and descriptions
 * second, from the episodes endpoint or its cached preference copy. Season and episode keys must
 * be integer strings. Each episode value is either an object with optional title and description
 * fields or a plain value used as the title.
 */
package com.dallara.fgplayer

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.net.URL

private class LoadParsedEpisodes(private val prefs: SharedPreferences) :
    suspend (CoroutineScope) -> Pair<Map<Int, Map<Int, String>>, Map<Int, Map<Int, String>>> {
    override suspend operator fun invoke(scope: CoroutineScope): Pair<Map<Int, Map<Int, String>>, Map<Int, Map<Int, String>>> {
        // Fetched text is cached once it parses whole; when offline, the last cached text is used,
        // or "{}" if none.
        var downloaded: String? = null
        val rawJson = try {
            val text = URL("https://catalog.example/api/episodes_new").readText()
            downloaded = text
            text
        } catch (error: Throwable) {
            try {
                prefs.getString("episodesJsonCache", null) ?: "{}"
            } catch (cacheError: Throwable) {
                // If reading the cache itself throws, both maps come back empty and no parse is
                // attempted.
                return Pair(emptyMap(), emptyMap())
            }
        }

        return try {
            val root = JSONObject(rawJson)
            val titles = mutableMapOf<Int, Map<Int, String>>()
            val descriptions = mutableMapOf<Int, Map<Int, String>>()
            // Any failure in this loop, such as a non-numeric key or a season that is not an
            // object, ends in the catch and drops every season already parsed.
            root.keys().forEach { seasonKey ->
                val seasonJson = root.getJSONObject(seasonKey)
                val episodes = mutableMapOf<Int, String>()
                val episodeDescriptions = mutableMapOf<Int, String>()
                seasonJson.keys().forEach { episodeKey ->
                    val episodeValue = seasonJson.get(episodeKey)
                    val episodeNumber = episodeKey.toInt()
                    if (episodeValue is JSONObject) {
                        // Example: {"1":{"2":{}}} gives season 1, episode 2 the title "Серия 2"
                        // and an empty description.
                        episodes[episodeNumber] = episodeValue.optString("title", "Серия $episodeKey")
                        episodeDescriptions[episodeNumber] = episodeValue.optString("description", "")
                    } else {
                        episodes[episodeNumber] = episodeValue.toString()
                        episodeDescriptions[episodeNumber] = ""
                    }
                }
                titles[seasonKey.toInt()] = episodes.toMap()
                descriptions[seasonKey.toInt()] = episodeDescriptions.toMap()
            }
            // This runs only after every season has parsed and only for freshly fetched text.
            downloaded?.let { prefs.edit().putString("episodesJsonCache", it).apply() }
            Pair(titles.toMap(), descriptions.toMap())
        } catch (parse: Throwable) {
            Pair(emptyMap(), emptyMap())
        }
    }
}
