/*
 * Compose alert dialog driven by one UpdateUiState snapshot, showing the manifest's version and
 * notes, a progress bar while downloading, and any error text. The confirm button passes the
 * manifest to onUpdate. The ways to put the update off (dismissing outside the dialog and
 * "Później") call onLater and are blocked during a download; a mandatory manifest blocks them
 * entirely.
 */
package pl.dornedex.dss.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dornedex.dss.music.ui.theme.amber
import pl.dornedex.dss.music.ui.theme.charcoalElevated
import pl.dornedex.dss.music.ui.theme.cream
import pl.dornedex.dss.music.ui.theme.creamMuted
import pl.dornedex.dss.music.ui.theme.danger
import pl.dornedex.dss.music.update.UpdateManifest
import pl.dornedex.dss.music.update.UpdateUiState

/**
 * Label for the put-off button, drawn in the muted colour so it reads as secondary to
 * "Aktualizuj".
 */
internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Później",
        color = creamMuted
    )
}

/**
 * Offers the update in state.manifest: version, notes, download progress and any error of the
 * check or the download. A mandatory update cannot be put off, so it has no "Później".
 */
@Composable
fun UpdateDialog(state: UpdateUiState, onUpdate: (UpdateManifest) -> Unit, onLater: () -> Unit) {
    val manifest = state.manifest
    // False when there is no manifest, so a dialog without a manifest can still be dismissed.
    val mandatory = manifest?.mandatory == true
    // Back presses and taps outside the dialog are ignored for a mandatory update and while a
    // download runs; otherwise they behave like "Później".
    AlertDialog(
        onDismissRequest = { if (!mandatory && !state.downloading) onLater() },
        containerColor = charcoalElevated,
        titleContentColor = cream,
        textContentColor = creamMuted,
        title = { Text(manifest?.let { "Aktualizacja ${it.version}" } ?: "Aktualizacja") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                manifest?.notes?.let { Text(it) }
                if (state.downloading) {
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = amber,
                    )
                    // The fraction is truncated to a whole percent, for example 0.456 becomes 45.6
                    // and is shown as 45%.
                    Text("Pobieranie… ${(state.progress * 100).toInt()}%")
                }
                // Errors are shown in the danger colour below the notes and progress, and they can
                // appear whether or not a download is running.
                state.error?.let { Text(it, color = danger) }
            }
        },
        confirmButton = {
            if (state.available && manifest != null) {
                // Shown only when an update is available and a manifest exists; it is disabled
                // during a download so the download cannot be started twice.
                TextButton(onClick = { onUpdate(manifest) }, enabled = !state.downloading) {
                    Text("Aktualizuj", color = amber)
                }
            }
        },
        dismissButton = if (mandatory) null else {
            { TextButton(onClick = onLater, enabled = !state.downloading, content = laterLabel) }
        },
    )
}
