/*
 * Fetches the user's devices from the API, caches them in a StateFlow, and stores the chosen
 * device id through UserPreferences. getDevices is the only writer of the cache. Collectors of
 * devices see an empty list until a fetch succeeds, and a failed fetch leaves the last list
 * unchanged. The selected id is stored apart from the list and is not checked against it.
 */
package pl.torratia.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import pl.torratia.data.api.EvoTechApi
import pl.torratia.data.model.Device
import pl.torratia.data.preferences.UserPreferences
import pl.torratia.util.Result
import timber.log.Timber

@Singleton
class DeviceRepository @Inject constructor(
    private val api: EvoTechApi,
    private val userPreferences: UserPreferences
) {
    
    /**
     * This is the mutable backing flow, and only getDevices writes to it. Callers get the
     * read-only view below.
     */
    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    val devices: StateFlow<List<Device>> = _devices.asStateFlow()
    
    /**
     * Fetch all user's devices from API
     */
    suspend fun getDevices(): Result<List<Device>> {
        return try {
            Timber.d("Requesting devices from API...")
            val response = api.getDevices()

            Timber.d("Get devices response code: ${response.code()}")

            if (response.isSuccessful && response.body() != null) {
                val devices = response.body()!!.devices
                // Setting the value notifies collectors. An empty list from the server also
                // replaces whatever was cached before.
                _devices.value = devices
                Timber.d("Fetched ${devices.size} devices: $devices")
                Result.Success(devices)
            } else {
                val errorBody = response.errorBody()?.string()
                Timber.e("Get devices failed: ${response.code()}, error body: $errorBody")
                // The server's error body text goes into the message, so callers can show why the
                // fetch failed.
                Result.Error(Exception("Failed to fetch devices: ${response.code()} $errorBody"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Get devices exception")
            Result.Error(e)
        }
    }
    
    /**
     * Get selected device ID
     */
    suspend fun getSelectedDeviceId(): String? {
        // Returns a single snapshot of the stored id; use getSelectedDeviceFlow to follow later
        // changes.
        return userPreferences.selectedDeviceId.first()
    }
    
    /**
     * Get selected device ID as Flow
     */
    fun getSelectedDeviceFlow(): Flow<String?> {
        return userPreferences.selectedDeviceId
    }
    
    /**
     * Select a device (save to preferences)
     */
    suspend fun selectDevice(deviceId: String) {
        userPreferences.saveSelectedDevice(deviceId)
        Timber.d("Selected device: $deviceId")
    }
}
