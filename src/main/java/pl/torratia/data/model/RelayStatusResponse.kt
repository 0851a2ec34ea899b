/*
 * Gson-mapped status of one relay device. Its channel list is normalized from either the channels
 * array or the older relays array.
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

data class RelayStatusResponse(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("shadow_byte") val shadowByte: Int?,
    @SerializedName("last_seen") val lastSeen: String?,
    @SerializedName("connection") val connection: String?,
    @SerializedName("channels") val channels: List<RelayChannel>?,
    @SerializedName("relays") val relays: List<LegacyRelay>? = null
) {
    /**
     * A missing connection field counts as online; any value other than "online" counts as
     * offline.
     */
    val isOnline: Boolean get() = connection == "online" || connection == null

    /** Zunifikowana lista kanałów — obsługuje zarówno nowy jak i legacy format. */
    val unifiedChannels: List<RelayChannel>
        get() = when {
            !channels.isNullOrEmpty() -> channels
            // Also reached when channels is an empty list. Each legacy relay with state true maps
            // to 1 in the second and third arguments, with 0 in the fourth and null in the rest.
            relays != null -> relays.map { r ->
                RelayChannel(
                    r.id,
                    if (r.state) 1 else 0,
                    if (r.state) 1 else 0,
                    0,
                    null,
                    null,
                    null
                )
            }
            else -> emptyList()
        }
}
