/*
 * Sets up app-wide debug logging and the default notification channel once per process start,
 * before any activity runs.
 */
package pl.torratia

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import dagger.hilt.android.HiltAndroidApp
import timber.log.Timber

@HiltAndroidApp(Application::class)
class EvoTechApp : Hilt_EvoTechApp() {
    override fun onCreate() {
        super.onCreate()
        
        // Without a planted tree, every later Timber call in the app prints nothing.
        Timber.plant(Timber.DebugTree())
        
        createNotificationChannel()
        Timber.d("EvoTech App initialized")
    }

    /**
     * The channel id, name and description all come from string resources, so the id must match
     * the one used when posting notifications.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            getString(R.string.default_notification_channel_id),
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.notification_channel_desc)
        }
        
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(channel)
    }
}
