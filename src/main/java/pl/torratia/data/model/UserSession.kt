/*
 * Immutable holder of a token plus email, display name and username.
 */
package pl.torratia.data.model

data class UserSession(
    val token: String,
    val email: String,
    val displayName: String,
    val username: String
)
