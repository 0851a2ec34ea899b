/*
 * Reply to a relay command; only ok is non-null, and cmd_id, pending, desired and auto_off stay
 * null when absent.
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

data class RelayCommandResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("cmd_id")
    val cmdId: String?,
    @SerializedName("pending")
    val pending: Boolean?,
    @SerializedName("desired")
    val desired: Int?,
    @SerializedName("auto_off")
    val autoOff: String?
)
