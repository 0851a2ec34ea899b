/*
 * Route content for map, which renders MapScreen and ignores the back stack entry.
 */
package pl.torratia.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import pl.torratia.ui.map.MapScreen

internal val MapRouteContent: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
    MapScreen()
}
