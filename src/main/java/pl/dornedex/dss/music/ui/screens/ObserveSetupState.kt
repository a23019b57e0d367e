/*
 * Restores both saved confirmations into their state holders, computes the status through
 * refreshStatus, and calls onAllGranted if that result has every required permission granted.
 */
package pl.dornedex.dss.music.ui.screens

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.util.PermissionHelper

/**
 * Wczytuje zapisane potwierdzenia, odświeża status i wywołuje onAllGranted, gdy wszystkie wymagane uprawnienia są przyznane.
 */
internal suspend fun observeSetupState(prefs: PrefsStore, onAllGranted: () -> Unit, oemAck: MutableState<Boolean>, batteryConfirmed: MutableState<Boolean>, activity: Activity, scope: CoroutineScope, status: MutableState<PermissionHelper.Status>) {
    // Loaded before refreshStatus so it receives holders that match what was saved.
    oemAck.value = prefs.isOemAcknowledged()
    batteryConfirmed.value = prefs.isBatteryUserConfirmed()

    val initial = refreshStatus(
        activity = activity,
        scope = scope,
        oemAck = oemAck,
        batteryConfirmed = batteryConfirmed,
        statusState = status,
        prefs = prefs
    )
    // onAllGranted runs at most once per call, and only from this first result.
    if (initial.allRequiredGranted) onAllGranted()
}
