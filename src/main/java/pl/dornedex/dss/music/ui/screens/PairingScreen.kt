/*
 * Shows the pairing form, where the user types a code and hands it to the caller. The screen keeps
 * only the typed text. The caller supplies the loading and error state and receives the code
 * through onPair, so the pairing attempt runs elsewhere and its result returns as new parameter
 * values. The keyboard Done action and the button both submit the current text, uppercased but not
 * trimmed or checked.
 */
package pl.dornedex.dss.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import pl.dornedex.dss.music.ui.theme.amber
import pl.dornedex.dss.music.ui.theme.charcoal
import pl.dornedex.dss.music.ui.theme.charcoalElevated
import pl.dornedex.dss.music.ui.theme.cream
import pl.dornedex.dss.music.ui.theme.creamMuted
import pl.dornedex.dss.music.ui.theme.danger

@Composable
fun PairingScreen(loading: Boolean, error: String?, onPair: (String) -> Unit) {
    // The field starts pre-filled with "SCREEN-" so the user types only the rest, though nothing
    // stops them from deleting it. remember keeps the text when a change to loading or error
    // recomposes the screen.
    var code by remember { mutableStateOf("SCREEN-") }
    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(charcoal, charcoalElevated, charcoal)))
            .padding(28.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // align(Center) overrides the Box's TopStart alignment for this column, so the form is
        // centred both ways.
        Column(Modifier.fillMaxWidth().align(Alignment.Center), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("DSS Music", style = MaterialTheme.typography.displayMedium)
            Text("Połącz ekran i graj bez przerwy.", color = creamMuted, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Kod parowania") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onPair(code) }),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = cream, unfocusedTextColor = cream,
                    focusedBorderColor = amber, unfocusedBorderColor = creamMuted,
                    cursorColor = amber, focusedLabelColor = amber,
                ),
            )
            // A null, empty or whitespace-only error shows nothing, so the caller clears the
            // message by passing null or "".
            if (!error.isNullOrBlank()) {
                Text(error, color = danger, style = MaterialTheme.typography.bodyMedium)
            }
            // Disabling the button while loading stops a second tap from starting another attempt
            // before the caller reports the result.
            Button(
                onClick = { onPair(code) },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !loading,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = amber, contentColor = charcoal),
            ) {
                // The spinner takes the label's place while loading. It is drawn in charcoal, the
                // button's content colour, so it stays visible on the amber fill.
                if (loading) CircularProgressIndicator(modifier = Modifier.height(22.dp), color = charcoal, strokeWidth = 2.dp)
                else Text("Połącz", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
