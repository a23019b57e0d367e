/*
 * Shows the tracks of a music catalog as a full-screen list that the user can search, with a back
 * button and a text field above it. The typed query lives in local state. The query and the
 * catalog together produce a filtered list through a memoized block, and that list feeds a lazily
 * built column of rows. Row taps and dislike taps go straight to the caller's callbacks, so the
 * screen never changes tracks itself.
 */
package pl.dornedex.dss.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dornedex.dss.music.data.LibraryTrack
import pl.dornedex.dss.music.data.MusicCatalog
import pl.dornedex.dss.music.ui.theme.amber
import pl.dornedex.dss.music.ui.theme.charcoal
import pl.dornedex.dss.music.ui.theme.charcoalElevated
import pl.dornedex.dss.music.ui.theme.cream
import pl.dornedex.dss.music.ui.theme.creamMuted
import pl.dornedex.dss.music.ui.theme.danger

@Composable
fun LibraryScreen(
    catalog: MusicCatalog?,
    currentFile: String?,
    onBack: () -> Unit,
    onSeek: (Int) -> Unit,
    onToggleDislike: (LibraryTrack) -> Unit,
) {
    // The query survives recomposition through remember, but it is not saved across activity
    // recreation.
    var query by remember { mutableStateOf("") }
    // The filter runs again only when the catalog instance or the query changes, so a catalog that
    // is changed in place would leave the list stale.
    val list = remember(catalog, query) {
        // A null catalog gives an empty list, and the screen shows only its header and search
        // field.
        val all = catalog?.tracks ?: emptyList()
        // A query of only whitespace counts as blank and shows every track.
        if (query.isBlank()) all
        else all.filter {
            // Matching ignores case, so "8a" matches a camelot of "8A". A null camelot compares
            // unequal to true, so that track can still match by name or file.
            it.name.contains(query, true) || it.file.contains(query, true) ||
                (it.camelot?.contains(query, true) == true)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(charcoal)
            .padding(top = 28.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Wstecz", tint = cream)
            }
            Text("Biblioteka", style = MaterialTheme.typography.headlineMedium, color = cream)
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            placeholder = { Text("Szukaj utworu…") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = cream,
                unfocusedTextColor = cream,
                cursorColor = amber,
                focusedBorderColor = amber,
                unfocusedBorderColor = creamMuted,
            ),
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // File is the item key, and Compose rejects duplicate keys, so each track's file must
            // be unique in the catalog.
            items(list, key = { it.file }) { track ->
                val active = track.file == currentFile
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (active) charcoalElevated else charcoal)
                        .clickable { onSeek(track.index) }
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            track.name,
                            style = MaterialTheme.typography.titleMedium,
                            color = if (active) amber else cream,
                        )
                        // For example, index 5, camelot "8A" and bpm 123.7 give "#5 · 8A · 123
                        // BPM", because toInt drops the fraction. A missing camelot or bpm simply
                        // leaves out its segment.
                        val meta = buildString {
                            append("#${track.index}")
                            track.camelot?.let { append(" · $it") }
                            track.bpm?.let { append(" · ${it.toInt()} BPM") }
                        }
                        Text(
                            meta,
                            style = MaterialTheme.typography.bodyMedium,
                            color = creamMuted,
                        )
                    }
                    // The tint reads track.disliked, which this screen never changes. The red tint
                    // appears only once the caller supplies a catalog that holds the updated
                    // track.
                    IconButton(onClick = { onToggleDislike(track) }) {
                        Icon(
                            Icons.Default.Clear,
                            contentDescription = "Dislike",
                            tint = if (track.disliked) danger else creamMuted,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
            }
        }
    }
}
