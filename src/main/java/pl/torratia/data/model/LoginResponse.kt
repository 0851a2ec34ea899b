/*
 * Holds the login reply as Gson maps it from JSON; each field is nullable with a null default, so
 * absent keys stay null.
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

/**
 * The token field is filled from either a "jwt_token" or a "token" key.
 */
data class LoginResponse(
    @SerializedName("jwt_token", alternate = ["token"])
    val jwtToken: String? = null,
    
    @SerializedName("token_type")
    val tokenType: String? = null,
    
    @SerializedName("iat")
    val iat: Long? = null,
    
    @SerializedName("expires_in")
    val expiresIn: Long? = null,
    
    @SerializedName("user_email")
    val userEmail: String? = null,
    
    @SerializedName("user_display_name")
    val userDisplayName: String? = null,
    
    @SerializedName("user_nicename")
    val userNicename: String? = null
)
