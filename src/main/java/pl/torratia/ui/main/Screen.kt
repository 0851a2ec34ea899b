/*
 * Defines the fixed set of main navigation destinations. Each singleton pairs a route string with
 * a title string resource and a Material icon. Because the class is sealed, a when over Screen can
 * cover every destination without an else branch.
 */
package pl.torratia.ui.main

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ToggleOn
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector
import pl.torratia.R

/**
 * Marked immutable so Compose can skip recomposing when the same Screen object is passed again.
 */
@Immutable
sealed class Screen(
    val route: String,
    @StringRes val titleRes: Int,
    val icon: ImageVector
) {
    object Dashboard : Screen("dashboard", R.string.nav_dashboard, Icons.Default.Dashboard)
    object Map : Screen("map", R.string.nav_map, Icons.Default.Map)
    object Relays : Screen("relays", R.string.nav_relays, Icons.Default.ToggleOn)
    object Devices : Screen("devices", R.string.nav_devices, Icons.Default.Devices)
    object Settings : Screen("settings", R.string.nav_settings, Icons.Default.Settings)
}
