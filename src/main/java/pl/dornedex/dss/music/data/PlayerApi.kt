/*
 * Wraps the player backend's HTTP endpoints. Each public call builds a JSON body or query string,
 * sends it through one shared OkHttpClient, and maps the JSON reply into MusicSyncState,
 * MusicCatalog or a raw JSONObject. Every request goes through the private get, post and delete
 * helpers, which run synchronously and throw ApiException built from the status code and body on
 * any non-2xx reply. parseTrack is the common building block: parseSync and parseCatalog both use
 * it and drop tracks it rejects, and parseDislikeResponse reuses both. The only state shared
 * across calls is the constructor configuration.
 */
package pl.dornedex.dss.music.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/** HTTP client for DSS screen player endpoints. */
class PlayerApi(
    private val baseUrl: String = System.getProperty("dss.api.url", "https://player-api.example/api").trimEnd('/'),
    private val playlistKey: String = "harmonic",
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build(),
) {
    /**
     * Content type for every body sent by post and delete; the charset makes OkHttp encode the
     * serialized JSON as UTF-8.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Sends the code with the device description; the parsed reply is discarded, so success means
     * only that post did not throw.
     */
    fun register(code: String, clientInfo: ClientInfo) {
        val body = JSONObject().apply {
            put("code", code)
            put(
                "clientInfo",
                JSONObject().apply {
                    put("platform", clientInfo.platform)
                    put("brand", clientInfo.brand)
                    put("os", clientInfo.os)
                    put("userAgent", clientInfo.userAgent)
                    put("screenWidth", clientInfo.screenWidth)
                    put("screenHeight", clientInfo.screenHeight)
                    put("appVersion", clientInfo.appVersion)
                },
            )
        }
        post("/player/register", body)
    }

    /**
     * The lookahead value is passed unchanged as a query parameter, so the default sends
     * lookahead=20.
     */
    fun getMusicSync(lookahead: Int = 20): MusicSyncState {
        val url = "$baseUrl/player/music-sync?playlist=$playlistKey&lookahead=$lookahead"
        // get returns raw text, so a blank or non-JSON success body throws JSONException here
        // instead of yielding a default state as post does.
        val json = JSONObject(get(url))
        return parseSync(json)
    }

    fun getCatalog(screenCode: String): MusicCatalog {
        // screenCode passes through enc, which form-encodes it, so a code "A B" is sent as A+B.
        val url = "$baseUrl/player/music-library?screenCode=${enc(screenCode)}&playlist=$playlistKey"
        val json = JSONObject(get(url))
        return parseCatalog(json)
    }

    /**
     * dir is sent as given with no range check here; the returned state is whatever the server
     * reports after the move.
     */
    fun skip(screenCode: String, dir: Int): MusicSyncState {
        val body = JSONObject().apply {
            put("screenCode", screenCode)
            put("dir", dir)
            put("playlist", playlistKey)
        }
        // A blank success reply becomes an empty JSONObject in post, which parseSync turns into a
        // default state with index 0 and no track.
        return parseSync(post("/player/music-sync/skip", body))
    }

    /**
     * The returned index comes from the server, so callers should read it from the result rather
     * than assume the requested index.
     */
    fun seek(screenCode: String, index: Int): MusicSyncState {
        val body = JSONObject().apply {
            put("screenCode", screenCode)
            put("index", index)
            put("playlist", playlistKey)
        }
        return parseSync(post("/player/music-sync/seek", body))
    }

    /**
     * The reply may carry a refreshed sync state, catalog, both or neither; each half of the Pair
     * is null when its key is absent.
     */
    fun dislike(screenCode: String, file: String): Pair<MusicSyncState?, MusicCatalog?> {
        val body = JSONObject().apply {
            put("screenCode", screenCode)
            put("file", file)
            put("playlist", playlistKey)
        }
        val json = post("/player/music-library/dislike", body)
        return parseDislikeResponse(json)
    }

    fun undislike(screenCode: String, file: String): Pair<MusicSyncState?, MusicCatalog?> {
        val body = JSONObject().apply {
            put("screenCode", screenCode)
            put("file", file)
            put("playlist", playlistKey)
        }
        // Same body and path as dislike, but sent as DELETE, and the reply is parsed the same way.
        val json = delete("/player/music-library/dislike", body)
        return parseDislikeResponse(json)
    }

    /**
     * Sends the same device description as register, keyed by screenCode instead of a code.
     */
    fun heartbeat(screenCode: String, clientInfo: ClientInfo, nowPlaying: JSONObject? = null) {
        val body = JSONObject().apply {
            put("screenCode", screenCode)
            put(
                "clientInfo",
                JSONObject().apply {
                    put("platform", clientInfo.platform)
                    put("brand", clientInfo.brand)
                    put("os", clientInfo.os)
                    put("userAgent", clientInfo.userAgent)
                    put("screenWidth", clientInfo.screenWidth)
                    put("screenHeight", clientInfo.screenHeight)
                    put("appVersion", clientInfo.appVersion)
                },
            )
            // The key is omitted entirely when nowPlaying is null rather than sent as JSON null.
            if (nowPlaying != null) put("nowPlayingAudio", nowPlaying)
        }
        post("/player/heartbeat", body)
    }

    /**
     * Unlike the other public methods, this returns the raw JSON for the caller to interpret; the
     * annotation declares the exceptions for Java callers.
     */
    @Throws(IOException::class, JSONException::class, ApiException::class)
    fun checkUpdate(versionCode: Int): JSONObject {
        val url = "$baseUrl/mobile-app/dss-music/android?versionCode=$versionCode"
        return JSONObject(get(url))
    }

    /**
     * optJSONObject returns null for a missing key or a non-object value, so either case leaves
     * that side of the Pair null.
     */
    private fun parseDislikeResponse(json: JSONObject): Pair<MusicSyncState?, MusicCatalog?> {
        val sync = json.optJSONObject("sync")?.let { parseSync(it) }
        val catalog = json.optJSONObject("catalog")?.let { parseCatalog(it) }
        return Pair(sync, catalog)
    }

    /**
     * execute blocks the calling thread, so on Android these calls must run off the main thread.
     */
    private fun get(url: String): String {
        val req = Request.Builder().url(url).get().header("Accept", "application/json").build()
        // use closes the response even when ApiException is thrown, releasing the connection.
        client.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            // The body is read before the status check so the error text can travel in the
            // exception; a missing body becomes an empty string.
            if (!res.isSuccessful) throw ApiException(res.code, body)
            return body
        }
    }

    private fun post(path: String, json: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(json.toString().toRequestBody(jsonMedia))
            .header("Accept", "application/json")
            .build()
        client.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(res.code, body)
            // An empty or whitespace-only success body yields an empty JSONObject, so endpoints
            // that return nothing still parse to defaults.
            return if (body.isBlank()) JSONObject() else JSONObject(body)
        }
    }

    /**
     * Mirrors post, but as a DELETE that carries a JSON body.
     */
    private fun delete(path: String, json: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("$baseUrl$path")
            .delete(json.toString().toRequestBody(jsonMedia))
            .header("Accept", "application/json")
            .build()
        client.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(res.code, body)
            return if (body.isBlank()) JSONObject() else JSONObject(body)
        }
    }

    /**
     * Form-encodes as UTF-8; the named-charset overload declares UnsupportedEncodingException,
     * which UTF-8 never triggers.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Returns null for a missing object or a blank url, and callers drop such entries, so a track
     * without a URL never appears in upcoming or tracks.
     */
    private fun parseTrack(obj: JSONObject?): LibraryTrack? {
        if (obj == null) return null
        // The url is trimmed first, so a value of only spaces counts as empty and rejects the
        // track.
        val url = obj.optString("url", "").trim()
        if (url.isEmpty()) return null
        // bpm and secs stay null when absent or JSON null instead of taking optDouble's NaN
        // default; blank camelot, key and style also map to null.
        return LibraryTrack(
            index = obj.optInt("index", 0),
            name = obj.optString("name", "Track"),
            file = obj.optString("file", ""),
            url = url,
            bpm = if (obj.has("bpm") && !obj.isNull("bpm")) obj.optDouble("bpm") else null,
            camelot = obj.optString("camelot", "").ifBlank { null },
            key = obj.optString("key", "").ifBlank { null },
            style = obj.optString("style", "").ifBlank { null },
            secs = if (obj.has("secs") && !obj.isNull("secs")) obj.optDouble("secs") else null,
            disliked = obj.optBoolean("disliked", false),
        )
    }

    /**
     * Missing fields take defaults: playlistKey falls back to this client's key, and the numeric
     * fields fall back to zero.
     */
    private fun parseSync(json: JSONObject): MusicSyncState {
        val upcoming = mutableListOf<LibraryTrack>()
        json.optJSONArray("upcoming")?.let { arr ->
            for (i in 0 until arr.length()) {
                // optJSONObject yields null for non-object entries, which parseTrack rejects, so
                // upcoming can be shorter than the JSON array.
                parseTrack(arr.optJSONObject(i))?.let(upcoming::add)
            }
        }
        return MusicSyncState(
            playlistKey = json.optString("playlistKey", playlistKey),
            playlistName = json.optString("playlistName", ""),
            trackCount = json.optInt("trackCount", 0),
            index = json.optInt("index", 0),
            positionSec = json.optDouble("positionSec", 0.0),
            durationSec = json.optDouble("durationSec", 0.0),
            serverNow = json.optLong("serverNow", 0L),
            anchorAt = json.optLong("anchorAt", 0L),
            track = parseTrack(json.optJSONObject("track")),
            upcoming = upcoming,
        )
    }

    /**
     * If the server omits trackCount, it defaults to the tracks kept after filtering, e.g. 5
     * entries with one lacking a url give 4.
     */
    private fun parseCatalog(json: JSONObject): MusicCatalog {
        val tracks = mutableListOf<LibraryTrack>()
        json.optJSONArray("tracks")?.let { arr ->
            for (i in 0 until arr.length()) {
                parseTrack(arr.optJSONObject(i))?.let(tracks::add)
            }
        }
        val dislikes = mutableListOf<String>()
        // Dislikes are kept in server order, with duplicates included.
        json.optJSONArray("dislikes")?.let { arr ->
            for (i in 0 until arr.length()) dislikes.add(arr.optString(i))
        }
        // sync is optional here, so a catalog reply can also refresh the playback state.
        return MusicCatalog(
            playlistKey = json.optString("playlistKey", playlistKey),
            playlistName = json.optString("playlistName", ""),
            trackCount = json.optInt("trackCount", tracks.size),
            tracks = tracks,
            dislikes = dislikes,
            sync = json.optJSONObject("sync")?.let { parseSync(it) },
        )
    }
}
