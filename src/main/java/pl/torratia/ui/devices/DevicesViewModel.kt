/*
 * Loads devices and the stored selection from the repository into one observable screen state, on
 * creation and on each refresh. Selecting a device stores it in the repository first, then marks
 * it in the state.
 */
package pl.torratia.ui.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.torratia.data.repository.DeviceRepository
import pl.torratia.util.Result

@HiltViewModel
class DevicesViewModel @Inject constructor(
    private val deviceRepository: DeviceRepository
) : ViewModel() {

    /**
     * Only this class writes the state; the UI gets the read-only view below.
     */
    private val _uiState = MutableStateFlow(DevicesUiState())
    val uiState: StateFlow<DevicesUiState> = _uiState.asStateFlow()

    init {
        loadData()
    }

    private fun loadData() {
        viewModelScope.launch {
            // Set before the fetch so the screen can show progress while both repository calls
            // run.
            _uiState.update { it.copy(isLoading = true) }

            // The selection is read after the list, so a device picked during the fetch stays
            // selected, and both land in one state update.
            val devicesResult = deviceRepository.getDevices()
            val selectedId = deviceRepository.getSelectedDeviceId()

            // On error the previous devices and selection are kept, and the message falls back to
            // "Unknown error" when the exception has none.
            _uiState.update { state ->
                when (devicesResult) {
                    is Result.Success -> state.copy(
                        devices = devicesResult.data,
                        isLoading = false,
                        error = null,
                        selectedDeviceId = selectedId
                    )
                    is Result.Error -> state.copy(
                        isLoading = false,
                        error = devicesResult.exception.message ?: "Unknown error"
                    )
                    else -> state
                }
            }
        }
    }

    fun selectDevice(deviceId: String) {
        viewModelScope.launch {
            deviceRepository.selectDevice(deviceId)
            // Runs only after the repository call returns, so the state follows the stored choice.
            _uiState.update { it.copy(selectedDeviceId = deviceId) }
        }
    }

    fun refresh() {
        loadData()
    }
}
