/*
 * Gson model of one relay: numeric id, optional name and type, and on/off state.
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

data class LegacyRelay(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("state") val state: Boolean,
    @SerializedName("type") val type: String?
)
