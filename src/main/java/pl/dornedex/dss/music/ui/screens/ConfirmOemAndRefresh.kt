/*
 * Stores the user's acknowledgement of the manufacturer (OEM) settings, then passes all state
 * holders to refresh.
 */
package pl.dornedex.dss.music.ui.screens

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.util.PermissionHelper

/**
 * Zapisuje potwierdzenie ustawień producenta (OEM) i odświeża status.
 */
internal suspend fun confirmOemAndRefresh(prefs: PrefsStore, scope: CoroutineScope, onAllGranted: () -> Unit, oemAck: MutableState<Boolean>, batteryConfirmed: MutableState<Boolean>, activity: Activity, status: MutableState<PermissionHelper.Status>) {
    prefs.setOemAcknowledged(true)
    // Only the stored flag is written here, so oemAck goes to refresh with its current value.
    refresh(scope, prefs, onAllGranted, oemAck, batteryConfirmed, activity, status)
}
