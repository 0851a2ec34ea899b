/*
 * Draws the sign-in form from LoginViewModel.uiState plus local field text. Each button hands the
 * typed text to login or pairWithQr, which check it and update uiState. That state disables both
 * buttons, shows the spinner and shows any error while a request runs. Once a session is stored,
 * EvoNavigation replaces this screen entirely.
 */
package pl.torratia.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import pl.torratia.ui.components.ErrorCard

/** Sign-in: username and password, or the pairing code read from the QR code. */
@Composable
fun LoginScreen(viewModel: LoginViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    // Field text is held with remember, so it survives recomposition but is dropped when
    // EvoNavigation leaves this screen; the view model sees it only when a button is pressed.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The pairing code has its own field, separate from the credentials, so either sign-in path
    // can be tried without clearing the other.
    var qrCode by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Logowanie", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Nazwa użytkownika") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Hasło") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // Both buttons are disabled while isLoading is true, so a second request cannot start
        // before signIn clears the flag. Blank fields are rejected inside login, not here.
        Button(
            onClick = { viewModel.login(username, password) },
            enabled = !uiState.isLoading,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Zaloguj") }
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = qrCode,
            onValueChange = { qrCode = it },
            label = { Text("Kod parowania (QR)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // Sends the raw text; pairWithQr trims it and rejects a blank code before any request.
        OutlinedButton(
            onClick = { viewModel.pairWithQr(qrCode) },
            enabled = !uiState.isLoading,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Połącz kodem QR") }
        Spacer(Modifier.height(16.dp))
        // Shown only while a request runs; signIn clears isLoading when the call returns, whether
        // it succeeded or failed.
        if (uiState.isLoading) CircularProgressIndicator()
        // The error is passed even when null; signIn resets it at each new attempt, so an old
        // message does not survive a retry.
        ErrorCard(message = uiState.error)
    }
}
