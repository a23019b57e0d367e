/*
 * Talks to the music-sync HTTP endpoint through two independent calls: fetchUpcoming sends a GET
 * and turns the JSON reply into a flat list of QueueTrack, while postSkip sends a JSON POST and
 * ignores the outcome. Parsing goes through parseTracks, which puts the current "track" first and
 * then each "upcoming" entry in order, and trackFromJson, which drops any entry without a url. No
 * state is kept between calls, and each request opens and disconnects its own connection.
 */
package pl.dornedex.dss.music.player

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Klient API `/player/music-sync` — lista nadchodzących utworów
 * (`{ track, upcoming }`) oraz zgłaszanie skipu.
 */
class MusicSyncClient {

    fun fetchUpcoming(
        apiBaseUrl: String,
        playlistKey: String,
        lookahead: Int = 20
    ): List<QueueTrack> {
        val base = apiBaseUrl.trimEnd(*charArrayOf())
        // The key is form-encoded as UTF-8, so a space becomes "+" and "&" becomes "%26", which
        // keeps the key from breaking the query string.
        val encodedKey = URLEncoder.encode(playlistKey, Charsets.UTF_8.name())
        val urlStr = "$base/player/music-sync?playlist=$encodedKey&lookahead=$lookahead"
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        return try {
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream; if no stream is available, the call
            // returns an empty list before the status is checked.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: return emptyList()
            // An error body is read and then discarded, so any non-2xx status gives the caller an
            // empty list instead of an exception; a 2xx body that is not valid JSON still throws
            // from JSONObject.
            if (code !in 200..299) return emptyList()
            val json = JSONObject(body)
            parseTracks(json)
        } finally {
            conn.disconnect()
        }
    }

    fun postSkip(
        apiBaseUrl: String,
        screenCode: String,
        playlistKey: String,
        dir: Int
    ) {
        // Without a screen code, nothing is sent.
        if (screenCode.isBlank()) return
        val base = apiBaseUrl.trimEnd(*charArrayOf())
        val url = URL("$base/player/music-sync/skip")
        val payload = JSONObject()
            .put("screenCode", screenCode)
            .put("playlist", playlistKey)
            .put("dir", dir)
            .toString()
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        // Reading responseCode completes the exchange; any exception from writing the body or
        // reading the status is swallowed, so the caller never learns whether the skip arrived.
        try {
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            conn.responseCode
        } catch (_: Exception) {
            // Best-effort — błąd jest pomijany.
        } finally {
            conn.disconnect()
        }
    }

    private fun parseTracks(json: JSONObject): List<QueueTrack> {
        val out = mutableListOf<QueueTrack>()
        // A missing or non-object "track" is skipped, as is one without a url, so the list may
        // start with an upcoming entry.
        json.optJSONObject("track")?.let { t ->
            trackFromJson(t)?.let { out.add(it) }
        }
        val arr: JSONArray = json.optJSONArray("upcoming") ?: return out
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped instead of failing the whole parse.
            val t = arr.optJSONObject(i) ?: continue
            trackFromJson(t)?.let { out.add(it) }
        }
        return out
    }

    private fun trackFromJson(o: JSONObject): QueueTrack? {
        val url = o.optString("url", "").trim()
        // A blank or absent url makes the entry unusable, so it is dropped; for example,
        // {"name":"A"} produces no track.
        if (url.isEmpty()) return null
        return QueueTrack(
            url = url,
            title = o.optString("name", "").trim().takeIf { it.isNotEmpty() },
            subtitle = o.optString("camelot", "").trim().takeIf { it.isNotEmpty() }
                ?.let { c -> if (o.has("") && !o.isNull("")) c + "" + o.opt("") + "" else c }
                ?: "MusicDays",
            file = o.optString("file", "").trim().takeIf { it.isNotEmpty() },
            index = if (o.has("index") && !o.isNull("index")) o.optInt("index") else null
        )
    }
}
