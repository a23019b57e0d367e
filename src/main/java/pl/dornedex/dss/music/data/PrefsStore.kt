package pl.dornedex.dss.music.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Typed wrapper over the DataStore. Hides the string keys from the rest of the codebase.
 *
 * - [screenCode]: screen code. null when not set.
 * - [wantPlaying]: user intent to play (persisted).
 * - [setupComplete]: whether the permissions setup has been completed.
 * - OEM acknowledged: the user confirmed the OEM memory-management setting.
 * - Battery user confirmed: the user confirmed the battery optimization setting.
 * - Last update check: timestamp (ms) of the last update check.
 */
class PrefsStore(private val context: Context) {

    /**
     * These strings are the names stored on disk; renaming one drops the value already saved under
     * the old name.
     */
    private val screenCodeKey = stringPreferencesKey("screen_code")
    private val wantPlayingKey = booleanPreferencesKey("want_playing")
    private val lastUpdateCheckKey = longPreferencesKey("last_update_check")
    private val setupCompleteKey = booleanPreferencesKey("permissions_setup_complete")
    private val oemAcknowledgedKey = booleanPreferencesKey("oem_memory_acknowledged")
    private val batteryUserConfirmedKey = booleanPreferencesKey("battery_user_confirmed")

    val screenCode: Flow<String?> = context.dataStore.data.map { it[screenCodeKey] }
    /**
     * A flag that was never written reads as false.
     */
    val wantPlaying: Flow<Boolean> = context.dataStore.data.map { it[wantPlayingKey] ?: false }
    val setupComplete: Flow<Boolean> = context.dataStore.data.map { it[setupCompleteKey] ?: false }

    /**
     * Each getter takes one snapshot with first(), suspending until DataStore has loaded, and does
     * not follow later changes.
     */
    suspend fun getScreenCode(): String? = screenCode.first()
    suspend fun getWantPlaying(): Boolean = wantPlaying.first()
    suspend fun isSetupComplete(): Boolean = setupComplete.first()

    suspend fun isOemAcknowledged(): Boolean =
        context.dataStore.data.map { it[oemAcknowledgedKey] ?: false }.first()

    suspend fun isBatteryUserConfirmed(): Boolean =
        context.dataStore.data.map { it[batteryUserConfirmedKey] ?: false }.first()

    suspend fun setScreenCode(code: String?) {
        context.dataStore.edit {
            // A null, empty or blank code removes the key instead of storing it, so screenCode
            // then emits null and never a blank string.
            if (code.isNullOrBlank()) it.remove(screenCodeKey) else it[screenCodeKey] = code
        }
    }

    suspend fun setWantPlaying(value: Boolean) {
        context.dataStore.edit { it[wantPlayingKey] = value }
    }

    suspend fun setSetupComplete(value: Boolean) {
        context.dataStore.edit { it[setupCompleteKey] = value }
    }

    suspend fun setOemAcknowledged(value: Boolean) {
        context.dataStore.edit { it[oemAcknowledgedKey] = value }
    }

    suspend fun setBatteryUserConfirmed(value: Boolean) {
        context.dataStore.edit { it[batteryUserConfirmedKey] = value }
    }

    /**
     * Returns 0 when no check was ever recorded.
     */
    suspend fun getLastUpdateCheck(): Long =
        context.dataStore.data.map { it[lastUpdateCheckKey] ?: 0L }.first()

    suspend fun setLastUpdateCheck(ts: Long) {
        context.dataStore.edit { it[lastUpdateCheckKey] = ts }
    }
}
