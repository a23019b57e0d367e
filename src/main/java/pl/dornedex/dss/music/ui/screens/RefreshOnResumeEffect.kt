package pl.dornedex.dss.music.ui.screens

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.util.PermissionHelper

/**
 * Holds everything the disposable effect needs, so it can be passed where a
 * (DisposableEffectScope) -> DisposableEffectResult is expected. Every invoke forwards the same
 * captured values to refreshOnResume.
 */
class RefreshOnResumeEffect(
    private val owner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val prefs: PrefsStore,
    private val onAllGranted: () -> Unit,
    private val oemAck: MutableState<Boolean>,
    private val batteryConfirmed: MutableState<Boolean>,
    private val activity: Activity,
    private val status: MutableState<PermissionHelper.Status>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult = refreshOnResume(owner, scope, prefs, onAllGranted, oemAck, batteryConfirmed, activity, status, effectScope)
}
