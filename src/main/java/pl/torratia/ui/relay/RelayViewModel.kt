/*
 * Drives a relay-control screen by keeping one RelayUiState in a StateFlow that the screen reads
 * and that every action changes through copy-based updates. On creation it follows the selected
 * device from DeviceRepository and saved channel names from UserPreferences. Each newly selected
 * device cancels the previous polling and starts a loop that fetches relay status every five
 * seconds. Toggle, pulse and timer commands go through RelayRepository, set a snackbar message
 * from the result, then fetch status once more so the screen catches up before the next poll. Name
 * editing and timer dialog input are held in the same state until saved or dismissed.
 */
package pl.torratia.ui.relay

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pl.torratia.data.preferences.UserPreferences
import pl.torratia.data.repository.DeviceRepository
import pl.torratia.data.repository.RelayRepository
import pl.torratia.util.Result

/**
 * ViewModel for relay control screen
 */
@HiltViewModel
class RelayViewModel @Inject constructor(
    private val relayRepository: RelayRepository,
    private val deviceRepository: DeviceRepository,
    private val userPreferences: UserPreferences
) : ViewModel() {
    
    /**
     * Every change goes through update, which applies a transform to the latest value. This lets
     * the poll loop and command coroutines change different fields without overwriting each
     * other's results.
     */
    private val _uiState = MutableStateFlow(RelayUiState())
    val uiState: StateFlow<RelayUiState> = _uiState.asStateFlow()
    
    /**
     * Holds the coroutine that records the chosen device and starts polling, while refreshJob
     * below holds the polling loop itself.
     */
    private var selectedDeviceJob: Job? = null
    private var refreshJob: Job? = null
    
    /**
     * Both collectors run in viewModelScope, so they live until the ViewModel is cleared.
     */
    init {
        observeSelectedDevice()
        observeChannelNames()
    }
    
    /**
     * Observe custom channel names
     */
    private fun observeChannelNames() {
        viewModelScope.launch {
            userPreferences.allChannelNames.collect { names ->
                _uiState.update { it.copy(channelNames = names) }
            }
        }
    }
    
    /**
     * Observe selected device and start periodic polling
     */
    private fun observeSelectedDevice() {
        viewModelScope.launch {
            deviceRepository.getSelectedDeviceFlow().collect { deviceId ->
                // Cancel previous jobs
                selectedDeviceJob?.cancel()
                // refreshJob is launched in viewModelScope rather than inside selectedDeviceJob.
                // Cancelling selectedDeviceJob alone would leave the old device's loop running, so
                // it is cancelled separately here.
                refreshJob?.cancel()
                
                // With no device the channel list is emptied and an error is set instead of
                // starting a poll.
                if (deviceId != null) {
                    selectedDeviceJob = launch {
                        // Update UI with selected device
                        _uiState.update { it.copy(deviceId = deviceId, isLoading = true, error = null) }
                        
                        // Start periodic polling for relay status
                        startPeriodicRefresh(deviceId)
                    }
                } else {
                    // No device selected
                    _uiState.update { it.copy(
                        deviceId = null,
                        channels = emptyList(),
                        error = "No device selected",
                        isLoading = false
                    ) }
                }
            }
        }
    }
    
    /**
     * Start periodic relay status refresh
     */
    private fun startPeriodicRefresh(deviceId: String) {
        // The first fetch runs at once, then again after each 5000 ms pause. A selection at t=0
        // fetches at 0, then about 5 s plus the first fetch's duration, and so on. Cancellation
        // stops the loop at the delay or at the isActive check.
        refreshJob = viewModelScope.launch {
            while (isActive) {
                refreshRelayStatus(deviceId)
                delay(5000L)
            }
        }
    }
    
    /**
     * Refresh relay status from server
     */
    private suspend fun refreshRelayStatus(deviceId: String) {
        // Success replaces the whole channel list with the server's unifiedChannels and clears the
        // error and the offline flag. Results that are neither Success nor Error leave the state
        // untouched, including isLoading.
        when (val result = relayRepository.getRelayStatus(deviceId)) {
            is Result.Success -> {
                _uiState.update { currentState ->
                    currentState.copy(
                        channels = result.data.unifiedChannels,
                        isLoading = false,
                        isOnline = result.data.isOnline,
                        isOfflineData = false,
                        error = null
                    )
                }
            }
            is Result.Error -> {
                // A failed fetch only shows an error while no channels have loaded yet. Otherwise
                // the last known channels stay on screen, marked as offline data, and any existing
                // error is kept.
                _uiState.update { it.copy(
                    isLoading = false,
                    isOfflineData = it.channels.isNotEmpty(),
                    error = if (it.channels.isEmpty()) "Failed to load relays" else it.error
                ) }
            }
            else -> {
                // Ignore
            }
        }
    }
    
    /**
     * Toggle relay on/off
     */
    fun toggleRelay(channel: Int, currentState: Boolean) {
        // Commands need a selected device and do nothing without one, as do pulseRelay, setTimer
        // and refresh below.
        val deviceId = uiState.value.deviceId ?: return
        
        viewModelScope.launch {
            // Optimistic UI update
            val newState = !currentState
            // Shows the requested state at once with pending set, before the server answers.
            updateChannelState(channel, newState, isPending = true)
            
            // Send command
            val result = if (newState) {
                relayRepository.turnOn(deviceId, channel)
            } else {
                relayRepository.turnOff(deviceId, channel)
            }
            
            // Each branch is followed by a status fetch that replaces the channel list with server
            // data. On success this is what clears the pending mark set above.
            when (result) {
                is Result.Success -> {
                    // A Success result whose ok is false is handled like a failure: the channel is
                    // reverted and an error message is shown.
                    if (result.data.ok) {
                        val action = if (newState) "włączony" else "wyłączony"
                        // Falls back to a generic label built from the number when no custom name
                        // is saved. For example, channel 3 without a name uses the label ending in
                        // 3.
                        val channelName = uiState.value.channelNames[channel] ?: "Kanał $channel"
                        _uiState.update { it.copy(snackbarMessage = "$channelName $action") }
                    } else {
                        // Revert on failure
                        updateChannelState(channel, currentState, isPending = false)
                        _uiState.update { it.copy(snackbarMessage = "Błąd komendy") }
                    }
                }
                is Result.Error -> {
                    // Revert on error
                    updateChannelState(channel, currentState, isPending = false)
                    _uiState.update { it.copy(snackbarMessage = "Błąd wysyłania komendy") }
                }
                else -> {
                    // Revert pending state
                    updateChannelState(channel, currentState, isPending = false)
                }
            }
            
            // Force refresh after command
            refreshRelayStatus(deviceId)
        }
    }
    
    /**
     * Pulse relay channel
     */
    fun pulseRelay(channel: Int) {
        val deviceId = uiState.value.deviceId ?: return
        
        viewModelScope.launch {
            val result = relayRepository.pulse(deviceId, channel)
            val channelName = uiState.value.channelNames[channel] ?: "Kanał $channel"
            // Only Error counts as failure; any other result gets the success message.
            _uiState.update { it.copy(
                snackbarMessage = if (result is Result.Error) "Błąd impulsu" else "Impuls: $channelName"
            ) }
            
            // Refresh after pulse
            refreshRelayStatus(deviceId)
        }
    }
    
    /**
     * Set hardware timer for relay
     */
    fun setTimer(channel: Int, seconds: Int) {
        val deviceId = uiState.value.deviceId ?: return
        
        viewModelScope.launch {
            val result = relayRepository.setTimer(deviceId, channel, seconds)
            val channelName = uiState.value.channelNames[channel] ?: "Kanał $channel"
            // Clearing timerChannel closes the timer dialog whether or not the command succeeded.
            _uiState.update { it.copy(
                snackbarMessage = if (result is Result.Error) "Błąd timera" else "Timer $channelName: ${seconds}s",
                timerChannel = null
            ) }
            
            // Refresh to show timer
            refreshRelayStatus(deviceId)
        }
    }
    
    /**
     * Start editing channel name
     */
    fun startEditingName(channel: Int) {
        // Editing starts from the saved name, or from an empty field when none is saved.
        val currentName = uiState.value.channelNames[channel] ?: ""
        _uiState.update { it.copy(
            editingChannel = channel,
            editingName = currentName
        ) }
    }
    
    /**
     * Update editing name
     */
    fun updateEditingName(name: String) {
        _uiState.update { it.copy(editingName = name) }
    }
    
    /**
     * Save channel name
     */
    fun saveChannelName() {
        val channelId = uiState.value.editingChannel ?: return
        // The name is trimmed first. A blank name saves nothing and keeps any earlier name, but
        // editing still closes, after the save has finished.
        val name = uiState.value.editingName.trim()
        
        viewModelScope.launch {
            if (name.isNotEmpty()) {
                userPreferences.saveChannelName(channelId, name)
            }
            _uiState.update { it.copy(
                editingChannel = null,
                editingName = ""
            ) }
        }
    }
    
    /**
     * Cancel editing
     */
    fun cancelEditingName() {
        _uiState.update { it.copy(
            editingChannel = null,
            editingName = ""
        ) }
    }
    
    /**
     * Show timer dialog
     */
    fun showTimerDialog(channel: Int) {
        // The input is reset to 30 each time the dialog opens, discarding what was typed before.
        _uiState.update { it.copy(
            timerChannel = channel,
            timerSeconds = "30"
        ) }
    }
    
    /**
     * Update timer seconds input
     */
    fun updateTimerSeconds(seconds: String) {
        _uiState.update { it.copy(timerSeconds = seconds) }
    }
    
    /**
     * Dismiss timer dialog
     */
    fun dismissTimerDialog() {
        _uiState.update { it.copy(timerChannel = null) }
    }
    
    /**
     * Confirm timer
     */
    fun confirmTimer() {
        val channelId = uiState.value.timerChannel ?: return
        // Input that is not an integer, such as "12a", returns silently and leaves the dialog
        // open. Zero or negative numbers are passed on unchanged.
        val seconds = uiState.value.timerSeconds.toIntOrNull() ?: return
        
        setTimer(channelId, seconds)
    }
    
    /**
     * Clear snackbar message
     */
    fun clearSnackbar() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }
    
    /**
     * Update channel state for optimistic UI
     */
    private fun updateChannelState(channelId: Int, isOn: Boolean, isPending: Boolean) {
        // Only entries whose channel equals channelId are changed, so an unknown id leaves the
        // list as it was. The booleans are stored as 1 or 0.
        _uiState.update { currentState ->
            val updatedChannels = currentState.channels.map { channel ->
                if (channel.channel == channelId) {
                    channel.copy(
                        reported = if (isOn) 1 else 0,
                        pending = if (isPending) 1 else 0
                    )
                } else {
                    channel
                }
            }
            currentState.copy(channels = updatedChannels)
        }
    }
    
    /**
     * Manual refresh trigger
     */
    fun refresh() {
        val deviceId = uiState.value.deviceId ?: return
        
        viewModelScope.launch {
            // Runs alongside the poll loop without restarting it. Success and Error in
            // refreshRelayStatus both set isLoading back to false.
            _uiState.update { it.copy(isLoading = true) }
            refreshRelayStatus(deviceId)
        }
    }
}
