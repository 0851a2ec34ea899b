/*
 * Gson model of one device. It accepts several JSON key spellings and derives the online state, a
 * display name and a role indicator color.
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName(value = "device_id", alternate = ["id"]) val deviceId: String,
    @SerializedName(value = "device_name", alternate = ["name", "title"]) val deviceName: String?,
    @SerializedName("serial_number") val serialNumber: String?,
    @SerializedName("model") val model: String?,
    @SerializedName("firmware_version") val firmwareVersion: String?,
    @SerializedName("vehicle_id") val vehicleId: Int?,
    @SerializedName("connection_status") val connectionStatus: String? = "offline",
    @SerializedName("is_online") val isOnlineFromApi: Boolean? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lng") val lng: Double? = null
) {
    /**
     * An explicit is_online wins. Otherwise the status "online" or "connected" counts as online;
     * for example, is_online absent with status "connected" gives true.
     */
    val isOnline: Boolean
        get() = isOnlineFromApi ?: (connectionStatus == "online" || connectionStatus == "connected")
    val displayName: String get() = deviceName ?: deviceId
    /**
     * An unknown or null role falls back to the same value as "master".
     */
    val roleDotColor: Long get() = when (role) {
        "master"   -> 0xFF22C55E   // green
        "operator" -> 0xFF3B82F6   // blue
        "guest"    -> 0xFFF97316   // orange
        else       -> 0xFF22C55E   // green fallback
    }
}
