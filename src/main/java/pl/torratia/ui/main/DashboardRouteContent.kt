package pl.torratia.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import pl.torratia.ui.dashboard.DashboardScreen

// Content of the dashboard route in the MainScreen NavHost
internal val DashboardRouteContent: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
    DashboardScreen()
}
