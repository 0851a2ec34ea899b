/*
 * Models one relay channel's state from JSON, with integer flags read through boolean helpers.
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

data class RelayChannel(
    @SerializedName("channel")
    val channel: Int,
    @SerializedName("desired")
    val desired: Int,
    @SerializedName("reported")
    val reported: Int,
    @SerializedName("pending")
    val pending: Int,
    @SerializedName("auto_off_time")
    val autoOffTime: String?,
    @SerializedName("last_ack_ts")
    val lastAckTs: String?, // Last acknowledgment timestamp
    @SerializedName("error")
    val error: String? // Error message if any
) {
    /**
     * On only when reported equals 1; desired is ignored, so a channel commanded on but not yet
     * reported reads off.
     */
    val isOn: Boolean
        get() = reported == 1
    
    val isPending: Boolean
        get() = pending == 1
    
    /**
     * Any non-null auto-off time counts as a timer; its format is not checked.
     */
    val hasTimer: Boolean
        get() = autoOffTime != null
}
