/*
 * Builds settings screen state by merging stored language, theme and user session into one
 * StateFlow, and sends the user's choices back to storage. Setters never change the state
 * themselves; new values reach the screen only when the preference flows emit again.
 */
package pl.torratia.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import pl.torratia.data.preferences.UserPreferences
import pl.torratia.data.repository.AuthRepository

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val userPreferences: UserPreferences
) : ViewModel() {

    /**
     * Holds the defaults until the merged flows first emit.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Emits only after all three flows have each emitted once, then rebuilds the whole
            // state on every change; a null session gives an empty email and name.
            combine(
                userPreferences.language,
                userPreferences.theme,
                userPreferences.userSession
            ) { language, theme, session ->
                SettingsUiState(
                    language = language,
                    theme = theme,
                    userEmail = session?.email ?: "",
                    userName = session?.displayName ?: ""
                )
            }.collect { state ->
                _uiState.value = state
            }
        }
    }

    /**
     * Save runs in viewModelScope, so it is cancelled if the ViewModel is cleared first.
     */
    fun setLanguage(lang: String) {
        viewModelScope.launch { userPreferences.saveLanguage(lang) }
    }

    fun setTheme(theme: String) {
        viewModelScope.launch { userPreferences.saveTheme(theme) }
    }

    fun logout() {
        viewModelScope.launch { authRepository.logout() }
    }
}
