/*
 * Wraps the relay REST calls in Result values, so callers never get an exception from the status
 * call or any command. The four command methods all go through one private path, which builds a
 * request and posts it through the API. When the HTTP call succeeds with a body whose ok flag is
 * set, that path also publishes the reported desired state over MQTT. Non-2xx responses and empty
 * bodies become Result.Error with a generic message, and thrown exceptions are logged and wrapped.
 */
package pl.torratia.data.repository

import javax.inject.Inject
import javax.inject.Singleton

import pl.torratia.data.api.EvoTechApi
import pl.torratia.data.model.RelayAction
import pl.torratia.data.model.RelayCommandRequest
import pl.torratia.data.model.RelayCommandResponse
import pl.torratia.data.model.RelayStatusResponse
import pl.torratia.data.mqtt.MqttManager
import pl.torratia.util.Result

import timber.log.Timber

/**
 * Repozytorium Relay - obsługa sterowania przekaźnikami
 */
@Singleton
class RelayRepository @Inject constructor(
    private val api: EvoTechApi,
    private val mqttManager: MqttManager
) {
    
    /**
     * Pobierz status wszystkich kanałów
     */
    suspend fun getRelayStatus(deviceId: String): Result<RelayStatusResponse> {
        return try {
            val response = api.getRelayStatus(deviceId)
            
            // The call counts as a success only with both a 2xx code and a non-null body. A 2xx
            // reply with an empty body falls into the error branch.
            if (response.isSuccessful && response.body() != null) {
                val status = response.body()!!
                Timber.d("Relay status: ${status.unifiedChannels.size} channels")
                Result.Success(status)
            } else {
                Timber.e("Get relay status failed: ${response.code()}")
                // The HTTP code is only logged, so the caller gets a generic message without it.
                Result.Error(Exception("Failed to get relay status"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Get relay status exception")
            // Any exception from the call or parsing is caught here and returned rather than
            // thrown.
            Result.Error(e)
        }
    }
    
    /**
     * Włącz kanał
     */
    suspend fun turnOn(
        deviceId: String,
        channel: Int
    ): Result<RelayCommandResponse> {
        return sendCommand(deviceId, channel, RelayAction.ON)
    }
    
    /**
     * Wyłącz kanał
     */
    suspend fun turnOff(
        deviceId: String,
        channel: Int
    ): Result<RelayCommandResponse> {
        return sendCommand(deviceId, channel, RelayAction.OFF)
    }
    
    /**
     * Pulsuj kanał
     */
    suspend fun pulse(
        deviceId: String,
        channel: Int
    ): Result<RelayCommandResponse> {
        return sendCommand(deviceId, channel, RelayAction.PULSE)
    }
    
    /**
     * Ustaw timer kanału na podany czas w sekundach
     */
    suspend fun setTimer(
        deviceId: String,
        channel: Int,
        durationSeconds: Int
    ): Result<RelayCommandResponse> {
        // Only the timer passes a duration, unchanged. The other commands leave it null.
        return sendCommand(deviceId, channel, RelayAction.TIMER, durationSeconds)
    }
    
    /**
     * Wyślij komendę sterowania przekaźnikiem
     */
    private suspend fun sendCommand(
        deviceId: String,
        channel: Int,
        action: RelayAction,
        duration: Int? = null
    ): Result<RelayCommandResponse> {
        return try {
            // The action is sent as its value field, not the enum name.
            val request = RelayCommandRequest(
                deviceId = deviceId,
                channel = channel,
                action = action.value,
                duration = duration
            )
            
            val response = api.sendRelayCommand(request)

            if (response.isSuccessful && response.body() != null) {
                val result = response.body()!!
                Timber.d("Relay command sent: $action on channel $channel")

                // Publish MQTT command with the desired state reported by the API
                if (result.ok) {
                    // This publish runs only after the API accepted the command. If desired is
                    // null, 0 is published; for example, ok=true with desired=null publishes 0.
                    mqttManager.publishRelayCommand(deviceId, channel, result.desired ?: 0)
                }
                
                // Success is returned even when result.ok is false, so callers must check ok
                // themselves.
                Result.Success(result)
            } else {
                Timber.e("Relay command failed: ${response.code()}")
                Result.Error(Exception("Command failed"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Relay command exception")
            Result.Error(e)
        }
    }
}
