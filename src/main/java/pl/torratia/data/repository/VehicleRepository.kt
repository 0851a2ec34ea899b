/*
 * Turns vehicle readings into VehicleData objects from two sources: live MQTT messages and REST
 * telemetry snapshots. On the streaming path, each (name, value) MQTT pair becomes a VehicleData
 * with one field set. The polling path, getTelemetry, converts the API response and reports
 * failures as Result.Error instead of throwing. Connection-status strings from MQTT are reduced to
 * booleans.
 */
package pl.torratia.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import pl.torratia.data.api.EvoTechApi
import pl.torratia.data.model.VehicleData
import pl.torratia.data.mqtt.MqttManager
import pl.torratia.util.Result
import timber.log.Timber

@Singleton
class VehicleRepository @Inject constructor(
    private val mqttManager: MqttManager,
    private val api: EvoTechApi
) {

    fun connectToMqtt() {
        mqttManager.connect()
    }

    /**
     * Each emission sets only the field named by the message, and every other field keeps its
     * constructor default, so building a full snapshot means combining successive emissions.
     */
    fun subscribeToVehicleData(deviceId: String): Flow<VehicleData> {
        return mqttManager.subscribeToVehicleData(deviceId)
            .map { (parameterName, value) ->
                parseVehicleParameter(parameterName, value)
            }
    }

    suspend fun getTelemetry(deviceId: String): Result<VehicleData> {
        return try {
            val response = api.getTelemetry(deviceId)
            // Checking body() for null here is what makes the !! below safe, so a successful
            // response with an empty body becomes Result.Error.
            if (response.isSuccessful && response.body() != null) {
                val telemetry = response.body()!!.telemetry
                
                Result.Success(VehicleData(
                    speed = telemetry.speed.toInt(),
                    rpm = telemetry.rpm,
                    fuelLevel = telemetry.fuelLevel,
                    engineCoolantTemp = telemetry.coolantTemp.toInt(),
                    batteryVoltage = telemetry.batteryVoltage,
                    engineLoad = telemetry.engineLoad.toInt(),
                    throttle = telemetry.throttle,
                    milState = if (telemetry.checkEngine) 1 else 0,
                    timestamp = if (telemetry.timestamp > 0) telemetry.timestamp * 1000 else System.currentTimeMillis()
                ))
            } else {
                Timber.e("Get telemetry failed: ${response.code()}")
                Result.Error(Exception("Failed to fetch telemetry"))
            }
        } catch (e: Exception) {
            // Exceptions from the call or the conversion are logged and returned as Result.Error.
            Timber.e(e, "Get telemetry exception")
            Result.Error(e)
        }
    }

    /**
     * Matching ignores case and surrounding whitespace, so " Online\n" gives true, while any other
     * value, such as "0" or "offline", gives false.
     */
    fun subscribeToConnectionStatus(deviceId: String): Flow<Boolean> {
        return mqttManager.subscribeToConnectionStatus(deviceId)
            .map { status ->
                val normalized = status.trim().lowercase()
                normalized == "connected" || 
                normalized == "online" || 
                normalized == "1" || 
                normalized == "true"
            }
    }

    /**
     * Values that do not parse give null through toIntOrNull or toFloatOrNull rather than
     * throwing, so "abc" for rpm yields VehicleData(rpm = null).
     */
    private fun parseVehicleParameter(parameterName: String, value: String): VehicleData {
        return try {
            when (parameterName) {
                "rpm" -> VehicleData(rpm = value.toIntOrNull())
                "speed" -> VehicleData(speed = value.toIntOrNull())
                "engineCoolantTemp" -> VehicleData(engineCoolantTemp = value.toIntOrNull())
                "fuelLevel" -> VehicleData(fuelLevel = value.toFloatOrNull())
                "mafRate" -> VehicleData(mafRate = value.toFloatOrNull())
                "intakeAirTemp" -> VehicleData(intakeAirTemp = value.toIntOrNull())
                "engineLoad" -> VehicleData(engineLoad = value.toIntOrNull())
                "throttle" -> VehicleData(throttle = value.toIntOrNull())
                "avgSpeed" -> VehicleData(avgSpeed = value.toFloatOrNull())
                "ambientAirTemp" -> VehicleData(ambientAirTemp = value.toIntOrNull())
                "distanceDriven" -> VehicleData(distanceDriven = value.toFloatOrNull())
                "odometer" -> VehicleData(odometer = value.toFloatOrNull())
                "numDTCs" -> VehicleData(numDTCs = value.toIntOrNull())
                "milState" -> VehicleData(milState = value.toIntOrNull())
                "topSpeed" -> VehicleData(topSpeed = value.toIntOrNull())
                "batteryVoltage" -> VehicleData(batteryVoltage = value.toFloatOrNull())
                else -> {
                    // An unknown name still produces an empty VehicleData, so the flow emits once
                    // for every message.
                    Timber.w("Unknown parameter: $parameterName")
                    VehicleData()
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error parsing parameter $parameterName = $value")
            VehicleData()
        }
    }
}
