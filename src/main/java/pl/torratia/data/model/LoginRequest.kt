/*
 * Carries the credentials of a username-and-password sign-in.
 */
package pl.torratia.data.model

data class LoginRequest(
    val username: String,
    val password: String
)
