/*
 * Wires the HTTP stack as app-wide singletons for Hilt. The auth interceptor goes into OkHttp,
 * OkHttp goes into Retrofit, and Retrofit builds the EvoTechApi implementation, so every API call
 * passes through AuthInterceptor.
 */
package pl.torratia.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import pl.torratia.data.api.AuthInterceptor
import pl.torratia.data.api.EvoTechApi
import pl.torratia.data.auth.SessionManager
import pl.torratia.data.preferences.UserPreferences
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /** The API's address; the setting evotech.api.url points it elsewhere. */
    private const val BASE_URL = "https://evotech.example/"

    @Provides
    @Singleton
    fun provideAuthInterceptor(
        userPreferences: UserPreferences,
        sessionManager: SessionManager
    ): AuthInterceptor = AuthInterceptor(
        tokenProvider = { runBlocking { userPreferences.authToken.first() } },
        onTokenExpired = { sessionManager.notifyTokenExpired() }
    )

    @Provides
    @Singleton
    fun provideOkHttpClient(authInterceptor: AuthInterceptor): OkHttpClient =
        OkHttpClient.Builder().addInterceptor(authInterceptor).build()

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(System.getProperty("evotech.api.url", BASE_URL))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    @Provides
    @Singleton
    fun provideEvoTechApi(retrofit: Retrofit): EvoTechApi = retrofit.create(EvoTechApi::class.java)
}
