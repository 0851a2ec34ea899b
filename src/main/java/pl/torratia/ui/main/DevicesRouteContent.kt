/*
 * Route content for devices, which renders DevicesScreen and leaves the back stack entry unused.
 */
package pl.torratia.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import pl.torratia.ui.devices.DevicesScreen

internal val DevicesRouteContent: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
    DevicesScreen()
}
