/*
 * Keeps the signed-in user's session, the selected device id, language, theme and per-channel
 * names in the DataStore reached through context.dataStore. Each value is exposed as a Flow that
 * maps the whole preferences snapshot, so collectors get a new value after every edit, even edits
 * to unrelated keys. Writes go through suspend functions that each run a single edit transaction.
 * The session is stored as four separate string keys, and the read side only trusts it when all
 * four are present.
 */
package pl.torratia.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import pl.torratia.data.model.UserSession
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UserPreferences @Inject constructor(
    @ApplicationContext private val context: Context
) {

    // User session
    val userSession: Flow<UserSession?> = context.dataStore.data.map { preferences ->
        val token = preferences[KEY_TOKEN]
        val email = preferences[KEY_EMAIL]
        val displayName = preferences[KEY_DISPLAY_NAME]
        val username = preferences[KEY_USERNAME]

        // A partly stored session counts as no session: if any of the four keys is missing, for
        // example after clearUserSession, this emits null instead of a UserSession with gaps.
        if (token != null && email != null && displayName != null && username != null) {
            UserSession(
                token = token,
                email = email,
                displayName = displayName,
                username = username
            )
        } else {
            null
        }
    }

    /**
     * Reads only the token key, so it can be non-null while userSession is null if another session
     * key is absent.
     */
    val authToken: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[KEY_TOKEN]
    }

    // Selected device
    val selectedDeviceId: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[KEY_SELECTED_DEVICE]
    }

    // Language
    val language: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[KEY_LANGUAGE] ?: "en"
    }

    // Theme
    val theme: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[KEY_THEME] ?: "system"
    }

    /**
     * All four keys are written in one edit, so userSession collectors see either the previous
     * state or the complete new session, never a mix.
     */
    suspend fun saveUserSession(session: UserSession) {
        context.dataStore.edit { preferences ->
            preferences[KEY_TOKEN] = session.token
            preferences[KEY_EMAIL] = session.email
            preferences[KEY_DISPLAY_NAME] = session.displayName
            preferences[KEY_USERNAME] = session.username
        }
    }

    /**
     * Removes only the four session keys. The selected device, language, theme and channel names
     * survive sign-out.
     */
    suspend fun clearUserSession() {
        context.dataStore.edit { preferences ->
            preferences.remove(KEY_TOKEN)
            preferences.remove(KEY_EMAIL)
            preferences.remove(KEY_DISPLAY_NAME)
            preferences.remove(KEY_USERNAME)
        }
    }

    suspend fun saveSelectedDevice(deviceId: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_SELECTED_DEVICE] = deviceId
        }
    }

    suspend fun saveLanguage(languageCode: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_LANGUAGE] = languageCode
        }
    }

    suspend fun saveTheme(theme: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_THEME] = theme
        }
    }

    // Channel naming methods
    fun getChannelName(channel: Int): Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[channelNameKey(channel)]
    }

    /**
     * Only channels 0 through 7 are scanned. Unnamed ones are dropped, so names saved for 0 and 3
     * give {0=name0, 3=name3}. A name saved under channel 8 is stored but never shows up here.
     */
    val allChannelNames: Flow<Map<Int, String>> = context.dataStore.data.map { prefs ->
        (0..7).mapNotNull { ch ->
            prefs[channelNameKey(ch)]?.let { ch to it }
        }.toMap()
    }

    suspend fun saveChannelName(channel: Int, name: String) {
        context.dataStore.edit { prefs -> prefs[channelNameKey(channel)] = name }
    }

    companion object {
        private val KEY_TOKEN = stringPreferencesKey("auth_token")
        private val KEY_EMAIL = stringPreferencesKey("user_email")
        private val KEY_DISPLAY_NAME = stringPreferencesKey("user_display_name")
        private val KEY_USERNAME = stringPreferencesKey("user_username")
        private val KEY_SELECTED_DEVICE = stringPreferencesKey("selected_device_id")
        private val KEY_LANGUAGE = stringPreferencesKey("language")
        private val KEY_THEME = stringPreferencesKey("theme")
        /**
         * The key is built from the number, so channel 2 maps to "channel_name_2". Each channel
         * has its own key, and names do not overwrite one another.
         */
        private fun channelNameKey(channel: Int) = stringPreferencesKey("channel_name_$channel")
    }
}
