/*
 * Hosts the Compose UI. It chooses dark or light mode from a stored user preference and the system
 * setting, then shows the app's navigation inside that theme.
 */
package pl.torratia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import pl.torratia.data.preferences.UserPreferences
import pl.torratia.ui.theme.TorraTiaTheme

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var userPreferences: UserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Holds "system" until the preferences flow emits, so the first frame follows the
            // device. Each later emission recomposes with the stored choice.
            val themePref by userPreferences.theme.collectAsState(initial = "system")
            val systemDark = isSystemInDarkTheme()
            // Only the exact strings "dark" and "light" force a mode. Any other value defers to
            // the device.
            val isDark = when (themePref) {
                "dark"  -> true
                "light" -> false
                else    -> systemDark
            }
            TorraTiaTheme(darkTheme = isDark) {
                EvoNavigation()
            }
        }
    }
}
