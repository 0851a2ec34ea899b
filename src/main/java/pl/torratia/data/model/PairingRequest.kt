/*
 * Pairing request body: a required token plus optional device info sent as "device_info".
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

data class PairingRequest(
    val token: String,
    @SerializedName("device_info")
    val deviceInfo: String? = null
)
