/*
 * Carries one snapshot of a vehicle device's readings, with each property mapped to a snake_case
 * JSON key through Gson's @SerializedName.
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only deviceId and timestamp must be given when constructing it; every reading defaults to zero
 * or false. As a data class, equality covers all twelve properties, so two snapshots that differ
 * only in timestamp are not equal.
 */
data class VehicleTelemetry(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("timestamp")
    val timestamp: Long,

    @SerializedName("speed")
    val speed: Float = 0f,

    @SerializedName("rpm")
    val rpm: Int = 0,

    @SerializedName("fuel_level")
    val fuelLevel: Float = 0f,

    @SerializedName("coolant_temp")
    val coolantTemp: Float = 0f,

    @SerializedName("battery_voltage")
    val batteryVoltage: Float = 0f,

    @SerializedName("engine_load")
    val engineLoad: Float = 0f,

    @SerializedName("oil_temp")
    val oilTemp: Float = 0f,

    @SerializedName("check_engine")
    val checkEngine: Boolean = false,

    @SerializedName("throttle")
    val throttle: Int = 0,
    
    @SerializedName("is_online")
    val isOnline: Boolean = false
)
