package pl.torratia.ui.devices

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import pl.torratia.data.model.Device

// One row per device; the selection is read from the screen state when each row is composed.
internal fun LazyListScope.deviceItems(
    devices: List<Device>,
    viewModel: DevicesViewModel,
    uiState: State<DevicesUiState>
) {
    // Reading uiState.value inside each row lets a selection change recompose rows without a new
    // device list.
    items(devices) { device ->
        DeviceItem(
            device,
            device.deviceId == uiState.value.selectedDeviceId,
            { viewModel.selectDevice(device.deviceId) }
        )
    }
}
