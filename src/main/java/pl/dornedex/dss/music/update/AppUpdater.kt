/*
 * Checks a server for a newer app build, downloads the APK into the cache directory and hands it
 * to the system package installer. maybeCheck throttles calls to checkNow, which turns the
 * server's JSON into an UpdateManifest. The caller then passes that manifest to
 * downloadAndInstall. All of these publish their outcome through one StateFlow of UpdateUiState,
 * which dismiss resets to its defaults.
 */
package pl.dornedex.dss.music.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import pl.dornedex.dss.music.data.PlayerApi
import pl.dornedex.dss.music.data.PrefsStore

class AppUpdater(
    private val context: Context,
    private val prefs: PrefsStore,
    private val api: PlayerApi = PlayerApi()
) {
    /**
     * Within this class the client is used only for the APK download, so the long read timeout
     * allows for slow transfers of large files.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    suspend fun maybeCheck(force: Boolean = false) {
        val last = prefs.getLastUpdateCheck()
        // For example, with the last check 3 h ago, 10,800,000 ms is less than 14,400,000 ms, so
        // this returns without a network call.
        if (!force && System.currentTimeMillis() - last < UPDATE_INTERVAL_MS) return
        checkNow()
    }

    suspend fun checkNow() {
        withContext(Dispatchers.IO) {
            try {
                val json = api.checkUpdate(21)
                // The time is stored only after checkUpdate returns, so a failed request keeps the
                // old time and the next maybeCheck tries again.
                prefs.setLastUpdateCheck(System.currentTimeMillis())
                val updateAvailable = json.optBoolean("updateAvailable", false)
                // Falls back to a "server" object when "manifest" is absent.
                val manifestJson = json.optJSONObject("manifest") ?: json.optJSONObject("server")
                val manifest = manifestJson?.let {
                    UpdateManifest(
                        version = it.optString("version", ""),
                        versionCode = it.optInt("versionCode", 0),
                        apkUrl = it.optString("apkUrl", ""),
                        sizeBytes = it.optLong("sizeBytes", 0L),
                        mandatory = it.optBoolean("mandatory", false),
                        notes = it.optString("notes", "").ifBlank { null }
                    )
                }
                // Replaces the whole state and so clears any earlier error; a manifest without an
                // apkUrl is never marked available.
                _state.value = UpdateUiState(
                    available = updateAvailable && manifest != null && manifest.apkUrl.isNotBlank(),
                    manifest = manifest
                )
            } catch (e: Exception) {
                // Keeps the earlier availability and manifest and only records the message.
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    suspend fun downloadAndInstall(manifest: UpdateManifest) {
        withContext(Dispatchers.IO) {
            _state.value = _state.value.copy(downloading = true, progress = 0f, error = null)
            val dir = File(context.cacheDir, "apk-updates").apply { mkdirs() }
            val file = File(dir, "dss-music-${manifest.versionCode}.apk")
            if (file.exists()) file.delete()
            try {
                val req = Request.Builder().url(manifest.apkUrl).get().build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("Download HTTP ${resp.code}")
                    // error() throws IllegalStateException, which the catch below turns into a
                    // deleted file and a reported message.
                    val body = resp.body ?: error("Empty body")
                    // Uses the header length, else the manifest size; if both are 0, progress
                    // stays 0 until the end sets it to 1.
                    val total = body.contentLength().takeIf { it > 0 } ?: manifest.sizeBytes
                    body.byteStream().use { input ->
                        FileOutputStream(file).use { output ->
                            val buf = ByteArray(8192)
                            var read: Int
                            var sum = 0L
                            while (input.read(buf).also { read = it } > 0) {
                                output.write(buf, 0, read)
                                sum += read
                                if (total > 0) {
                                    // For example, 3 MB of 12 MB gives 0.25; coerceIn caps it at 1
                                    // when more bytes arrive than expected.
                                    _state.value = _state.value.copy(progress = (sum.toFloat() / total).coerceIn(0f, 1f))
                                }
                            }
                        }
                    }
                }
                _state.value = _state.value.copy(downloading = false, progress = 1f)
                // Runs inside the try, so a FileProvider or startActivity failure also deletes the
                // file and reports the error.
                installApk(file)
            } catch (e: Exception) {
                file.delete()
                _state.value = _state.value.copy(downloading = false, error = e.message)
            }
        }
    }

    private fun installApk(file: File) {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer can read the file only through this URI grant; NEW_TASK is needed
            // because context need not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(intent)
    }

    fun dismiss() {
        _state.value = UpdateUiState()
    }

    companion object {
        /**
         * 4 × 60 × 60 × 1000 = 14,400,000 ms.
         */
        const val UPDATE_INTERVAL_MS = 4 * 60 * 60 * 1000L
    }
}
