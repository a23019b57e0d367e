/*
 * Records the user's battery-settings confirmation in preferences and in the batteryConfirmed
 * state, then hands every holder to refresh.
 */
package pl.dornedex.dss.music.ui.screens

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.util.PermissionHelper

/**
 * Zapisuje potwierdzenie ustawień baterii przez użytkownika i odświeża status.
 */
internal suspend fun confirmBatteryAndRefresh(prefs: PrefsStore, batteryConfirmed: MutableState<Boolean>, scope: CoroutineScope, onAllGranted: () -> Unit, oemAck: MutableState<Boolean>, activity: Activity, status: MutableState<PermissionHelper.Status>) {
    prefs.setBatteryUserConfirmed(true)
    // Updated before refresh runs, so the holder passed to it already reads true.
    batteryConfirmed.value = true
    refresh(scope, prefs, onAllGranted, oemAck, batteryConfirmed, activity, status)
}
