/*
 * Registers MqttManager with Hilt as one app-wide instance built on the application context, so
 * every injection point gets the same object.
 */
package pl.torratia.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import pl.torratia.data.mqtt.MqttManager

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideMqttManager(@ApplicationContext context: Context): MqttManager = MqttManager(context)
}
