/*
 * Retrofit contract for the backend's REST endpoints: login and token validation, QR pairing,
 * device listing, relay status and commands, and telemetry. Every method suspends and returns the
 * raw Response, so callers check the status and a possibly null body themselves.
 */
package pl.torratia.data.api

import pl.torratia.data.model.DevicesResponse
import pl.torratia.data.model.LoginRequest
import pl.torratia.data.model.LoginResponse
import pl.torratia.data.model.PairingRequest
import pl.torratia.data.model.PairingResponse
import pl.torratia.data.model.RelayCommandRequest
import pl.torratia.data.model.RelayCommandResponse
import pl.torratia.data.model.RelayStatusResponse
import pl.torratia.data.model.TelemetryResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface EvoTechApi {

    /**
     * The relative path is joined to the base URL set where Retrofit is built. AuthInterceptor
     * sends this call without a token.
     */
    @POST("wp-json/jwt-auth/v1/token")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("wp-json/evotech/v1/pairing/exchange")
    suspend fun pairWithQr(@Body request: PairingRequest): Response<PairingResponse>

    @GET("wp-json/evotech/v1/devices")
    suspend fun getDevices(): Response<DevicesResponse>

    @GET("wp-json/evotech/v1/pcf/status")
    suspend fun getRelayStatus(@Query("device_id") deviceId: String): Response<RelayStatusResponse>

    @POST("wp-json/evotech/v1/pcf/cmd")
    suspend fun sendRelayCommand(@Body request: RelayCommandRequest): Response<RelayCommandResponse>

    @GET("wp-json/evotech/v1/telemetry")
    suspend fun getTelemetry(@Query("device_id") deviceId: String): Response<TelemetryResponse>

    /**
     * Contains the token segment plus "validate", so AuthInterceptor still attaches the bearer
     * token. The Unit body means only the status code matters.
     */
    @POST("wp-json/jwt-auth/v1/token/validate")
    suspend fun validateToken(): Response<Unit>
}
