/*
 * Exposes map state to the UI as StateFlows built from user preferences and the device repository:
 * the auth token, the selected device, and a device id for the map. The raw selected id is
 * combined with the device list, so both derived flows update when either the selection or the
 * list changes. Every flow starts at null and stays active for five seconds after its last
 * collector leaves. Creating the view model starts one device fetch.
 */
package pl.torratia.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pl.torratia.data.model.Device
import pl.torratia.data.preferences.UserPreferences
import pl.torratia.data.repository.DeviceRepository

@HiltViewModel
class MapViewModel @Inject constructor(
    private val userPreferences: UserPreferences,
    private val deviceRepository: DeviceRepository
) : ViewModel() {

    val jwtToken: StateFlow<String?> = userPreferences.authToken
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val _selectedDeviceIdRaw: StateFlow<String?> = userPreferences.selectedDeviceId
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Device ID for the map, prefixed with "shared_" for shared devices (guest/operator) */
    val selectedDeviceId: StateFlow<String?> = _selectedDeviceIdRaw
        .combine(deviceRepository.devices) { selectedId, devicesList ->
            if (selectedId == null) null
            else {
                // With selected id "abc" and a matching device whose role is "guest", this yields
                // "shared_abc". An owner device, an id already starting with "shared_", or an id
                // not found in the list passes through unchanged.
                val device = devicesList.find { it.deviceId == selectedId }
                val isShared = device?.role == "guest" || device?.role == "operator"
                if (isShared && !selectedId.startsWith("shared_")) "shared_$selectedId" else selectedId
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Currently selected device */
    val selectedDevice: StateFlow<Device?> = _selectedDeviceIdRaw
        .combine(deviceRepository.devices) { selectedId, devicesList ->
            if (selectedId == null) null
            else devicesList.find { it.deviceId == selectedId }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    init {
        // Fetch devices when the ViewModel is created
        viewModelScope.launch {
            // Any exception from the fetch is swallowed, so the derived flows keep using whatever
            // the repository's devices flow last emitted.
            try {
                deviceRepository.getDevices()
            } catch (e: Exception) {
                // Failures are ignored here
            }
        }
    }
}
