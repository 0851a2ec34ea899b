package pl.torratia.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.torratia.data.mqtt.MqttManager
import pl.torratia.data.repository.DeviceRepository
import pl.torratia.data.repository.VehicleRepository
import pl.torratia.util.Result
import timber.log.Timber

/**
 * Dashboard state for the selected device. It merges the device list, MQTT vehicle data, MQTT
 * online status and periodic API telemetry into one DashboardUiState.
 */
@HiltViewModel
class DashboardViewModel @Inject constructor(
    private val vehicleRepository: VehicleRepository,
    private val deviceRepository: DeviceRepository,
    private val mqttManager: MqttManager
) : ViewModel() {

    private val _uiState = MutableStateFlow(DashboardUiState())
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()

    // Track device-specific subscription job for cancellation
    private var deviceJob: Job? = null

    init {
        // Connect MQTT on startup
        vehicleRepository.connectToMqtt()

        // Load the device list
        loadDevices()

        // Observe selected device changes and start/stop subscriptions
        observeSelectedDevice()

        // Observe MQTT broker connection to show Offline when broker lost connection
        observeMqttBrokerConnection()
    }

    /**
     * Observe MQTT broker connection state.
     * When broker connection is lost, instantly mark device as offline.
     */
    private fun observeMqttBrokerConnection() {
        viewModelScope.launch {
            // Only a lost connection is acted on. A reconnect does not set the device online; that
            // comes later from the status flow or the device list.
            mqttManager.connectionState.collect { isConnected ->
                if (!isConnected) {
                    // Broker disconnected - show device as offline
                    _uiState.update { it.copy(isDeviceOnline = false) }
                }
            }
        }
    }

    /**
     * Load device list.
     * Also checks if the currently selected device is online.
     */
    private fun loadDevices() {
        viewModelScope.launch {
            when (val result = deviceRepository.getDevices()) {
                is Result.Success -> {
                    val devices = result.data
                    _uiState.update {
                        it.copy(
                            devices = devices,
                            error = null
                        )
                    }

                    // Check if currently selected device is online
                    val currentDeviceId = _uiState.value.deviceId
                    // loadDevices and initializeDevice can finish in either order. Whichever runs
                    // second copies the list's isOnline, so the status is set in both cases.
                    if (currentDeviceId != null) {
                        val selectedDevice = devices.find { it.deviceId == currentDeviceId }
                        if (selectedDevice != null) {
                            // Update online status based on device status in list
                            _uiState.update {
                                it.copy(isDeviceOnline = selectedDevice.isOnline)
                            }
                        }
                    }
                }
                is Result.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = result.exception.message ?: "Unknown error loading devices"
                        )
                    }
                }
                is Result.Loading -> {
                    _uiState.update {
                        it.copy(
                            isLoading = true,
                            error = null
                        )
                    }
                }
            }
        }
    }

    /**
     * Select a different device
     */
    fun selectDevice(deviceId: String) {
        // Nothing in state is changed here. The new id reaches the UI only when
        // getSelectedDeviceFlow emits it to observeSelectedDevice.
        viewModelScope.launch {
            deviceRepository.selectDevice(deviceId)
        }
    }

    /**
     * Observe selected device changes and manage subscriptions
     */
    private fun observeSelectedDevice() {
        viewModelScope.launch {
            deviceRepository.getSelectedDeviceFlow().collect { deviceId ->
                // Cancel previous device subscriptions
                deviceJob?.cancel()

                // Reset online status
                _uiState.update { it.copy(isDeviceOnline = false) }

                // A null or empty id both count as no selection. deviceJob is a child of this
                // collector and is cancelled before the next id starts, so only one device's
                // subscriptions run at a time.
                if (!deviceId.isNullOrEmpty()) {
                    // Start new subscriptions for selected device
                    deviceJob = launch {
                        initializeDevice(deviceId)
                    }
                } else {
                    // No device selected - try to load first available device
                    val result = deviceRepository.getDevices()
                    // Picks the first listed device. The state is not updated here; the UI changes
                    // only when the selected-device flow emits that id.
                    if (result is Result.Success && result.data.isNotEmpty()) {
                        val firstDevice = result.data.first()
                        deviceRepository.selectDevice(firstDevice.deviceId)
                    } else {
                        // A failed fetch and an empty list both end here, clearing the previous
                        // device's id and name.
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                error = "No device selected",
                                deviceId = null,
                                deviceName = null
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Initialize state for the selected device and start its subscriptions
     */
    private suspend fun initializeDevice(deviceId: String) = coroutineScope {
        // coroutineScope waits for its three children. The polling loop never ends on its own, so
        // this returns only when deviceJob is cancelled, and that cancels all three together.
        _uiState.update {
            it.copy(
                isLoading = true,
                error = null,
                deviceId = deviceId
            )
        }

        // Get initial online status from devices list
        val device = _uiState.value.devices.find { it.deviceId == deviceId }
        // If the device list has not loaded yet, isDeviceOnline stays false until loadDevices or
        // the status flow sets it.
        if (device != null) {
            _uiState.update { it.copy(isDeviceOnline = device.isOnline) }
        }

        // Get device name
        val deviceName = getDeviceName(deviceId)
        _uiState.update {
            it.copy(
                isLoading = false,
                deviceName = deviceName
            )
        }

        // Start MQTT subscription for real-time updates
        launch {
            subscribeToVehicleDataFlow(deviceId)
        }

        // Start device online status monitoring
        launch {
            subscribeToConnectionStatusFlow(deviceId)
        }

        // Start API polling for fallback data
        launch {
            pollTelemetryFromApi(deviceId)
        }
    }

    /**
     * Get friendly device name
     */
    private suspend fun getDeviceName(deviceId: String): String {
        // Fetches the list again instead of reading state. If the fetch fails or the id is not
        // listed, the raw deviceId is shown.
        return when (val result = deviceRepository.getDevices()) {
            is Result.Success -> {
                result.data.find { it.deviceId == deviceId }?.displayName ?: deviceId
            }
            else -> deviceId
        }
    }

    /**
     * API polling as fallback/sync mechanism
     * Polls the API every 10 seconds to get latest telemetry
     */
    private suspend fun pollTelemetryFromApi(deviceId: String) {
        // Stops only through cancellation, which is raised at delay. Result.Loading is ignored,
        // and a failed poll keeps the previous vehicleData.
        while (true) {
            when (val result = vehicleRepository.getTelemetry(deviceId)) {
                is Result.Success -> {
                    _uiState.update {
                        it.copy(vehicleData = result.data)
                    }
                    Timber.d("Telemetry polled: speed=${result.data.speed}, rpm=${result.data.rpm}")
                }
                is Result.Error -> {
                    Timber.e(result.exception, "Telemetry poll failed")
                }
                else -> {}
            }
            // 10000 ms = 10 s between polls. The first poll runs straight after selection.
            delay(10000L)
        }
    }

    /**
     * Subscribe to vehicle data flow from MQTT
     */
    private suspend fun subscribeToVehicleDataFlow(deviceId: String) {
        // catch logs the exception and completes the flow. After an error, no more MQTT updates
        // arrive for this device until it is selected again.
        vehicleRepository.subscribeToVehicleData(deviceId)
            .catch { e ->
                Timber.e(e, "Error parsing vehicle data")
            }
            .collect { partialData ->
                // Update UI with partial data (only non-null fields are applied)
                _uiState.update { state ->
                    val currentData = state.vehicleData
                    // A null field in the MQTT message keeps the last known value. For example,
                    // {rpm=2000} keeps the current speed. timestamp is always taken from the
                    // message, even when it is null.
                    state.copy(
                        vehicleData = currentData.copy(
                            speed = partialData.speed ?: currentData.speed,
                            rpm = partialData.rpm ?: currentData.rpm,
                            engineLoad = partialData.engineLoad ?: currentData.engineLoad,
                            engineCoolantTemp = partialData.engineCoolantTemp ?: currentData.engineCoolantTemp,
                            intakeAirTemp = partialData.intakeAirTemp ?: currentData.intakeAirTemp,
                            ambientAirTemp = partialData.ambientAirTemp ?: currentData.ambientAirTemp,
                            fuelLevel = partialData.fuelLevel ?: currentData.fuelLevel,
                            mafRate = partialData.mafRate ?: currentData.mafRate,
                            throttle = partialData.throttle ?: currentData.throttle,
                            batteryVoltage = partialData.batteryVoltage ?: currentData.batteryVoltage,
                            odometer = partialData.odometer ?: currentData.odometer,
                            distanceDriven = partialData.distanceDriven ?: currentData.distanceDriven,
                            avgSpeed = partialData.avgSpeed ?: currentData.avgSpeed,
                            topSpeed = partialData.topSpeed ?: currentData.topSpeed,
                            numDTCs = partialData.numDTCs ?: currentData.numDTCs,
                            milState = partialData.milState ?: currentData.milState,
                            timestamp = partialData.timestamp
                        )
                    )
                }
            }
    }

    /**
     * Observe the device online status reported by the vehicle repository.
     */
    private suspend fun subscribeToConnectionStatusFlow(deviceId: String) {
        // Overrides the list's isOnline whenever the device reports a change.
        vehicleRepository.subscribeToConnectionStatus(deviceId).collect { isOnline ->
            _uiState.update { it.copy(isDeviceOnline = isOnline) }
            Timber.d("Device $deviceId connection status: online=$isOnline")
        }
    }

}
