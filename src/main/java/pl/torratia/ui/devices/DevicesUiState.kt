/*
 * Immutable device-screen state: device list, loading flag, error text and selected device id.
 */
package pl.torratia.ui.devices

import pl.torratia.data.model.Device

data class DevicesUiState(
    val devices: List<Device> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val selectedDeviceId: String? = null
)
