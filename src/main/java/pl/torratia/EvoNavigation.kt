/*
 * Collects LoginViewModel.isLoggedIn as Compose state, so the top-level screen switches on
 * recomposition when the stored session appears or disappears, with no navigation call.
 */
package pl.torratia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import pl.torratia.ui.auth.LoginScreen
import pl.torratia.ui.auth.LoginViewModel
import pl.torratia.ui.main.MainScreen

/** The sign-in screen without a session, the main screen with one. */
@Composable
fun EvoNavigation(loginViewModel: LoginViewModel = hiltViewModel()) {
    val isLoggedIn by loginViewModel.isLoggedIn.collectAsState()
    when (isLoggedIn) {
        true -> MainScreen()
        false -> LoginScreen(loginViewModel)
        // Null means the stored session has not been read yet, so neither screen appears until it
        // is known.
        null -> {}
    }
}
