/*
 * OkHttp interceptor that attaches a bearer token to outgoing requests. When the server answers
 * 403 with a token-error body, it reports this through an optional callback.
 */
package pl.torratia.data.api

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

class AuthInterceptor(
    private val tokenProvider: () -> String?,
    private val onTokenExpired: (() -> Unit)? = null
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // Login calls go out untouched. The validate path also contains this segment, so it is
        // excluded here and still gets the token.
        if (originalRequest.url.encodedPath.contains("jwt-auth/v1/token") &&
            !originalRequest.url.encodedPath.contains("validate")) {
            return chain.proceed(originalRequest)
        }

        val token = tokenProvider()
        Timber.d("AuthInterceptor: Processing ${originalRequest.url}")

        // A null token sends the request without an Authorization header instead of failing.
        val modifiedRequest = if (token != null) {
            Timber.d("AuthInterceptor: Adding Bearer token")
            originalRequest.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            originalRequest
        }

        val response = chain.proceed(modifiedRequest)

        if (response.code == 403) {
            // Copies at most 512 bytes without consuming the body, so the caller can still read
            // the response. A marker past that point is not seen.
            val body = response.peekBody(512).string()
            if (body.contains("jwt_auth_invalid_token") || body.contains("Expired token")) {
                Timber.w("AuthInterceptor: JWT token expired — triggering logout")
                onTokenExpired?.invoke()
            }
        }

        return response
    }
}
