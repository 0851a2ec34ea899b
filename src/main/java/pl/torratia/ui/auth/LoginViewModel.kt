/*
 * Turns sign-in attempts into LoginUiState and reports whether a session exists, taken from
 * UserPreferences. login and pairWithQr check their input and then share signIn, which sets
 * loading, awaits an AuthRepository call and records any error. A successful sign-in changes
 * nothing in uiState beyond loading; the session reaches the UI through the preferences flow
 * behind isLoggedIn.
 */
package pl.torratia.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.torratia.data.auth.SessionManager
import pl.torratia.data.model.UserSession
import pl.torratia.data.preferences.UserPreferences
import pl.torratia.data.repository.AuthRepository
import pl.torratia.util.Result

data class LoginUiState(
    val isLoading: Boolean = false,
    val error: String? = null
)

/**
 * Sign-in by password or QR pairing code; also tells EvoNavigation whether a session exists
 * (null until the stored session has been read).
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    userPreferences: UserPreferences,
    sessionManager: SessionManager
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * SharingStarted.Eagerly starts collecting when the view model is created, so isLoggedIn moves
     * off its initial null as soon as the stored session is read, even before any screen collects
     * it.
     */
    val isLoggedIn: StateFlow<Boolean?> = userPreferences.userSession
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        // A stored token is checked once at start; a rejected one clears the session.
        viewModelScope.launch {
            if (authRepository.isLoggedIn()) authRepository.validateToken()
        }
        // Any call answered with an expired token ends the session.
        viewModelScope.launch {
            sessionManager.tokenExpiredEvent.collect { authRepository.logout() }
        }
    }

    fun login(username: String, password: String) {
        if (username.isBlank() || password.isBlank()) {
            _uiState.update { it.copy(error = "Wprowadź nazwę użytkownika i hasło.") }
            return
        }
        // Only the username is trimmed; the password is sent exactly as typed, so spaces in it
        // count.
        signIn { authRepository.login(username.trim(), password) }
    }

    fun pairWithQr(code: String) {
        if (code.isBlank()) {
            _uiState.update { it.copy(error = "Wprowadź kod parowania.") }
            return
        }
        signIn { authRepository.pairWithQr(code.trim()) }
    }

    private fun signIn(call: suspend () -> Result<UserSession>) {
        // The loading flag is set and the previous error cleared before the call is launched, so
        // the buttons are already disabled while the coroutine starts.
        _uiState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            val result = call()
            // An Error without a message becomes a generic text. Success and Loading both leave
            // error as null.
            val error = if (result is Result.Error) result.exception.message ?: "Unknown error" else null
            _uiState.update { it.copy(isLoading = false, error = error) }
        }
    }
}
