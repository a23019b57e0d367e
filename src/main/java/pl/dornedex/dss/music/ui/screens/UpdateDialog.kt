package pl.dornedex.dss.music.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pl.dornedex.dss.music.ui.theme.creamMuted

/**
 * creamMuted is set explicitly, so this label ignores the button's own content colour.
 */
internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Później",
        color = creamMuted
    )
}
