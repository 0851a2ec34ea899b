/*
 * Shows the user's name and email, radio groups for language and theme, and a sign-out button, all
 * read from SettingsViewModel.uiState. A tap on a choice calls the view model's setter with that
 * choice's code. The radio marked selected is the one whose code equals the current value in
 * uiState, so the marks follow the state, not the last tap.
 */
package pl.torratia.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import pl.torratia.R

/**
 * Each pair is the code passed to the setter and compared with uiState, then the visible label; a
 * state value matching no code leaves every radio in the group unmarked.
 */
private val languages = listOf("pl" to "Polski", "en" to "English")
private val themes = listOf("dark" to "Ciemny", "light" to "Jasny", "system" to "Systemowy")

@Composable
fun SettingsScreen(viewModel: SettingsViewModel = hiltViewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    val colors = MaterialTheme.colorScheme

    Column(Modifier.fillMaxSize().background(colors.background).padding(16.dp)) {
        Text(stringResource(R.string.nav_settings), style = MaterialTheme.typography.headlineMedium, color = colors.onBackground)
        Spacer(Modifier.height(12.dp))
        Text(uiState.userName, style = MaterialTheme.typography.titleMedium, color = colors.onBackground)
        Text(uiState.userEmail, color = colors.onBackground)
        Spacer(Modifier.height(16.dp))
        Text("Język", style = MaterialTheme.typography.titleSmall, color = colors.onBackground)
        languages.forEach { (code, label) ->
            Choice(label, uiState.language == code) { viewModel.setLanguage(code) }
        }
        Spacer(Modifier.height(16.dp))
        Text("Motyw", style = MaterialTheme.typography.titleSmall, color = colors.onBackground)
        themes.forEach { (code, label) ->
            Choice(label, uiState.theme == code) { viewModel.setTheme(code) }
        }
        Spacer(Modifier.height(24.dp))
        Button(onClick = viewModel::logout, modifier = Modifier.fillMaxWidth()) { Text("Wyloguj") }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // selectable makes the whole row, label included, the tap target and reports its selected
    // state to accessibility services.
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null so the radio handles no clicks of its own; a tap reaches the row's
        // selectable and runs onClick once.
        RadioButton(selected = selected, onClick = null)
        Text(label, color = MaterialTheme.colorScheme.onBackground)
    }
}
