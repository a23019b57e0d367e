package pl.dornedex.dss.music.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dornedex.dss.music.ui.theme.amber
import pl.dornedex.dss.music.ui.theme.cream

// ---------- Button contents ----------
internal val alreadyHaveUnrestrictedLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Mam już Nieograniczoną — potwierdzam",
        style = MaterialTheme.typography.labelLarge
    )
}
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
 * Icon and text sit side by side in the button's Row, 8.dp apart. The icon has a null content
 * description, so screen readers announce only the text. Amber and cream are set explicitly rather
 * than taken from the button's content colour.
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
