/*
 * Pairing reply parsed from JSON; only username is nullable, while token, both user fields and
 * message are typed non-null.
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

data class PairingResponse(
    val token: String,
    @SerializedName("user_email")
    val userEmail: String,
    @SerializedName("user_display_name")
    val userDisplayName: String,
    val username: String? = null,
    val message: String
)
