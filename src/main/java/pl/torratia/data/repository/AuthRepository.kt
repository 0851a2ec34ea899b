/*
 * Manages the user session against the remote API: creating it by password login or QR pairing,
 * reading it back, checking it, and clearing it. Login and pairing both send a request, build a
 * UserSession from a successful response body and save it through UserPreferences. The read
 * methods take the first value of the stored session flow. Each network method wraps its work in
 * try/catch, so failures return as Result.Error instead of being thrown. validateToken also clears
 * the stored session when the server rejects the token.
 */
package pl.torratia.data.repository

import android.os.Build
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import pl.torratia.data.api.EvoTechApi
import pl.torratia.data.model.LoginRequest
import pl.torratia.data.model.PairingRequest
import pl.torratia.data.model.UserSession
import pl.torratia.data.preferences.UserPreferences
import pl.torratia.util.Result
import timber.log.Timber

/**
 * One shared instance is injected, but it keeps no state of its own; the session is held only in
 * UserPreferences.
 */
@Singleton
class AuthRepository @Inject constructor(
    private val api: EvoTechApi,
    private val userPreferences: UserPreferences
) {
    
    /**
     * Login with username and password
     */
    suspend fun login(username: String, password: String): Result<UserSession> {
        return try {
            Timber.d("Attempting login for username: $username")

            val request = LoginRequest(username = username, password = password)
            val response = api.login(request)

            Timber.d("Response code: ${response.code()}")
            Timber.d("Response message: ${response.message()}")
            // The body carries the JWT, so only its presence is logged
            Timber.d("Response body received: ${response.body() != null}")

            // Both checks are needed because a 2xx response can still have a null body; that case
            // falls to the else branch, so it returns an error such as "Login failed (200)".
            if (response.isSuccessful && response.body() != null) {
                val loginResponse = response.body()!!
                val token = loginResponse.jwtToken

                // A success without a usable token is still a failure, and no session is saved in
                // that case.
                if (token.isNullOrBlank()) {
                    val error = "Login failed: No token received from server"
                    Timber.e(error)
                    return Result.Error(Exception(error))
                }

                val session = UserSession(
                    token = token,
                    email = loginResponse.userEmail ?: "$username@vendor.example",
                    displayName = loginResponse.userDisplayName ?: username,
                    username = loginResponse.userNicename ?: username
                )

                // Save session
                userPreferences.saveUserSession(session)

                Timber.d("Login successful for ${session.username}")
                Timber.d("Token: ${token.take(20)}...")

                Result.Success(session)
            } else {
                val error = "Login failed (${response.code()})"
                Timber.e("Login failed: ${response.code()}")
                Result.Error(Exception(error))
            }
        } catch (e: Exception) {
            // Any exception from the call, from parsing, or from saving the session becomes
            // Result.Error.
            Timber.e(e, "Login exception: ${e.message}")
            Result.Error(e)
        }
    }
    
    /**
     * Logout - clear session
     */
    suspend fun logout() {
        userPreferences.clearUserSession()
        Timber.d("User logged out")
    }
    
    /**
     * Check if user is already logged in
     */
    suspend fun isLoggedIn(): Boolean {
        // Only the current stored value is read, and any non-null session counts as logged in
        // without a check on its token.
        val session = userPreferences.userSession.first()
        return session != null
    }
    
    /**
     * Get current user session
     */
    suspend fun getCurrentSession(): UserSession? {
        return userPreferences.userSession.first()
    }
    
    /**
     * Validate current token
     */
    suspend fun validateToken(): Result<Boolean> {
        return try {
            // Any non-success status clears the stored session and returns Success(false). Only an
            // exception returns Error, and in that case the session is left in place.
            val response = api.validateToken()
            if (response.isSuccessful) {
                Result.Success(true)
            } else {
                userPreferences.clearUserSession()
                Result.Success(false)
            }
        } catch (e: Exception) {
            Timber.e(e, "Token validation failed")
            Result.Error(e)
        }
    }
    
    /**
     * Pair device using QR token
     */
    suspend fun pairWithQr(token: String): Result<UserSession> {
        return try {
            // Get device info for pairing
            val deviceInfo = Build.MODEL

            Timber.d("Pairing with QR token")
            
            // The device model from Build.MODEL is sent to the server along with the scanned
            // token.
            val request = PairingRequest(
                token = token,
                deviceInfo = deviceInfo
            )
            
            val response = api.pairWithQr(request)
            
            if (response.isSuccessful && response.body() != null) {
                val pairingResponse = response.body()!!
                val authToken = pairingResponse.token
                // When the server leaves out the username, the display name is used in its place.
                val userName = pairingResponse.username ?: pairingResponse.userDisplayName
                
                val session = UserSession(
                    token = authToken,
                    email = pairingResponse.userEmail,
                    displayName = pairingResponse.userDisplayName,
                    username = userName
                )
                
                // Save session
                userPreferences.saveUserSession(session)
                
                Result.Success(session)
            } else {
                // The error body is read only so it can be logged. The Result returned to the
                // caller carries just the status code.
                val errorMsg = response.errorBody()?.string() ?: "Pairing failed"
                Timber.e("Pairing failed: $errorMsg")
                Result.Error(Exception("Błąd parowania: ${response.code()}"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Pairing exception")
            Result.Error(e)
        }
    }
}
