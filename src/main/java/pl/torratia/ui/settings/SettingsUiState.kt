/*
 * Immutable settings snapshot with language and theme codes and the signed-in user's email and
 * name.
 */
package pl.torratia.ui.settings

data class SettingsUiState(
    val language: String = "pl",
    val theme: String = "system",
    val userEmail: String = "",
    val userName: String = ""
)
