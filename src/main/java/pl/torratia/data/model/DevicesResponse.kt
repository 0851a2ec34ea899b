/*
 * Wrapper for the device list, read from the "devices" JSON key.
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

data class DevicesResponse(
    @SerializedName("devices") val devices: List<Device>
)
