package pl.torratia.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import pl.torratia.ui.relay.RelayScreen

// Content of the relays route in the MainScreen NavHost
internal val RelaysRouteContent: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
    RelayScreen()
}
