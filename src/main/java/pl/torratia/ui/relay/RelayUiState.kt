/*
 * Immutable snapshot of the relay screen: channels with names keyed by Int, loading, error and
 * online flags, a snackbar message, and rename and timer input (timer seconds kept as text,
 * default "30").
 */
package pl.torratia.ui.relay

import pl.torratia.data.model.RelayChannel

data class RelayUiState(
    val deviceId: String? = null,
    val channels: List<RelayChannel> = emptyList(),
    val channelNames: Map<Int, String> = emptyMap(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val isOnline: Boolean = false,
    val isOfflineData: Boolean = false,
    val snackbarMessage: String? = null,
    val editingChannel: Int? = null,
    val editingName: String = "",
    val timerChannel: Int? = null,
    val timerSeconds: String = "30"
)
