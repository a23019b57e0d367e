/*
 * Compose screen listing the three background-playback requirements (notifications, unrestricted
 * battery, manufacturer autostart/memory) with buttons to act on them. The status lives in a
 * remembered MutableState. It starts from PermissionHelper.status with both user confirmations
 * passed as false. refreshStatus replaces it by first copying the two stored confirmations from
 * PrefsStore into their own states, then recomputing the status from them. refresh runs
 * refreshStatus in a coroutine, and refreshOnResume adds a lifecycle observer that calls refresh
 * on each ON_RESUME. Each composition reads one status snapshot, and every button acts on that
 * snapshot.
 */
package pl.dornedex.dss.music.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.ui.theme.amber
import pl.dornedex.dss.music.ui.theme.charcoal
import pl.dornedex.dss.music.ui.theme.cream
import pl.dornedex.dss.music.ui.theme.creamMuted
import pl.dornedex.dss.music.ui.theme.danger
import pl.dornedex.dss.music.util.PermissionHelper

// ---------- Button contents ----------
internal val alreadyHaveUnrestrictedLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Mam już Nieograniczoną — potwierdzam",
        style = MaterialTheme.typography.labelLarge
    )
}
/**
 * Label for the button that records the autostart/memory confirmation; it is shown only while that
 * item is still unconfirmed.
 */
internal val confirmAutostartLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Potwierdzam — autostart / pamięć OK",
        style = MaterialTheme.typography.labelLarge
    )
}
internal val continueLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Kontynuuj",
        style = MaterialTheme.typography.labelLarge
    )
}
/**
 * Row content for the always-visible button; the icon has no content description because the text
 * beside it carries the meaning, and the 8 dp spacer separates the two.
 */
internal val forceNextPermissionButton: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = null,
        tint = amber
    )
    Spacer(Modifier.size(8.dp))
    Text(
        "Wymuś następne uprawnienie",
        color = cream
    )
}

/**
 * Lists what background playback still needs and lets the user grant or confirm it. The status is
 * read at start and again on every resume (the user comes back from a system dialog or settings
 * page); onAllGranted finishes setup, from the first check or from "Kontynuuj".
 */
@Composable
fun PermissionsSetupScreen(prefs: PrefsStore, onAllGranted: () -> Unit) {
    // The cast throws ClassCastException unless the composition's context is itself an Activity,
    // so the screen must be hosted directly in one.
    val activity = LocalContext.current as Activity
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val oemAck = remember { mutableStateOf(false) }
    val batteryConfirmed = remember { mutableStateOf(false) }
    // The stored confirmations have not been read yet, so the first status treats both as not
    // given until refreshStatus replaces it with values from prefs.
    val status = remember { mutableStateOf(PermissionHelper.status(activity, false, false)) }
    LaunchedEffect(Unit) {
        observeSetupState(prefs, onAllGranted, oemAck, batteryConfirmed, activity, scope, status)
    }
    // Keyed on owner, so the effect is torn down and set up again whenever the lifecycle owner
    // changes; the returned lambda is applied to this DisposableEffectScope to build the effect's
    // result.
    DisposableEffect(owner) {
        RefreshOnResumeEffect(
            owner, scope, prefs, onAllGranted, oemAck, batteryConfirmed, activity, status,
        )(this)
    }
    // Reading status.value here makes the screen recompose whenever a refresh publishes a new
    // status; the click handlers below capture this snapshot.
    val s = status.value
    Column(
        Modifier.fillMaxSize().background(charcoal).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Uprawnienia", color = cream, style = MaterialTheme.typography.headlineMedium)
        Text("Do grania w tle bez przerw potrzebne są:", color = creamMuted)
        StatusLine("Powiadomienia", s.notificationsGranted)
        StatusLine("Bateria bez ograniczeń", s.batteryUnrestricted)
        StatusLine("Autostart / pamięć (ustawienia producenta)", s.oemAcknowledged)
        // Shown whatever the status, and passes the current snapshot so requestNext can pick what
        // to ask for from it.
        OutlinedButton(
            onClick = { PermissionHelper.requestNext(activity, s) },
            modifier = Modifier.fillMaxWidth(),
            content = forceNextPermissionButton,
        )
        // The battery confirmation button appears only while the status reports battery as not
        // unrestricted, and it disappears after a refresh that reports it as granted.
        if (!s.batteryUnrestricted) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Runs in the composition's coroutine scope, so the work is cancelled if
                        // the screen leaves composition before it finishes.
                        confirmBatteryAndRefresh(prefs, batteryConfirmed, scope, onAllGranted, oemAck, activity, status)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                content = alreadyHaveUnrestrictedLabel,
            )
        }
        if (!s.oemAcknowledged) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        confirmOemAndRefresh(prefs, scope, onAllGranted, oemAck, batteryConfirmed, activity, status)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                content = confirmAutostartLabel,
            )
        }
        // Kontynuuj only moves on once everything required is granted.
        Button(
            onClick = { if (s.allRequiredGranted) onAllGranted() },
            enabled = s.allRequiredGranted,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = amber, contentColor = charcoal),
            content = continueLabel,
        )
    }
}

/**
 * Marks each requirement with ✓ in cream when granted or ✗ in the danger colour when not, so the
 * state can be read from both the symbol and the colour.
 */
@Composable
private fun StatusLine(label: String, granted: Boolean) {
    Text(
        (if (granted) "✓ " else "✗ ") + label,
        color = if (granted) cream else danger,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** Reloads the stored confirmations and the system status in the background. */
internal fun refresh(
    scope: CoroutineScope,
    prefs: PrefsStore,
    onAllGranted: () -> Unit,
    oemAck: MutableState<Boolean>,
    batteryConfirmed: MutableState<Boolean>,
    activity: Activity,
    status: MutableState<PermissionHelper.Status>,
) {
    // Returns at once; the new status reaches the screen only when the launched coroutine
    // completes.
    scope.launch { refreshStatus(activity, scope, oemAck, batteryConfirmed, status, prefs) }
}

/** Copies the stored confirmations into state, then publishes and returns the new status. */
internal suspend fun refreshStatus(
    activity: Activity,
    scope: CoroutineScope,
    oemAck: MutableState<Boolean>,
    batteryConfirmed: MutableState<Boolean>,
    statusState: MutableState<PermissionHelper.Status>,
    prefs: PrefsStore,
): PermissionHelper.Status {
    // Confirmations are written to state before the status is computed, and the status is then
    // built from those same state values, so the published status always matches oemAck and
    // batteryConfirmed.
    oemAck.value = prefs.isOemAcknowledged()
    batteryConfirmed.value = prefs.isBatteryUserConfirmed()
    return PermissionHelper.status(activity, oemAck.value, batteryConfirmed.value)
        .also { statusState.value = it }
}

/** Refreshes the status on every ON_RESUME of owner until the effect is disposed. */
internal fun refreshOnResume(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    prefs: PrefsStore,
    onAllGranted: () -> Unit,
    oemAck: MutableState<Boolean>,
    batteryConfirmed: MutableState<Boolean>,
    activity: Activity,
    status: MutableState<PermissionHelper.Status>,
    effectScope: DisposableEffectScope,
): ObserverDisposable {
    // Every lifecycle event reaches the observer, but only ON_RESUME, such as returning from a
    // system dialog or a settings page, triggers a refresh.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            refresh(scope, prefs, onAllGranted, oemAck, batteryConfirmed, activity, status)
        }
    }
    // A lifecycle observer that is newly added is brought up to the owner's current state, so an
    // owner that is already resumed triggers a refresh right away.
    owner.lifecycle.addObserver(observer)
    return ObserverDisposable(owner, observer)
}
