/*
 * Relay command body; duration is optional and stays null unless given.
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

/**
 * Unless passed in, cmdId becomes "cmd_" followed by the epoch milliseconds at construction.
 */
data class RelayCommandRequest(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("channel")
    val channel: Int,
    @SerializedName("action")
    val action: String,
    @SerializedName("duration")
    val duration: Int? = null,
    @SerializedName("cmd_id")
    val cmdId: String = "cmd_${System.currentTimeMillis()}"
)
