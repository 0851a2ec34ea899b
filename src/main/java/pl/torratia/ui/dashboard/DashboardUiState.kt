/*
 * Immutable dashboard screen state bundling vehicle data, online status, loading flag, error text,
 * the chosen device and the device list.
 */
package pl.torratia.ui.dashboard

import pl.torratia.data.model.Device
import pl.torratia.data.model.VehicleData

data class DashboardUiState(
    val vehicleData: VehicleData = VehicleData(),
    val isDeviceOnline: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val devices: List<Device> = emptyList()
)
