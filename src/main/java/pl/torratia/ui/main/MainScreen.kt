/*
 * Hosts the signed-in part of the app: a bottom navigation bar over a NavHost that starts at the
 * dashboard. The current back stack entry is observed as state, so the highlighted bar item
 * follows the current destination however it was reached.
 */
package pl.torratia.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import pl.torratia.ui.settings.SettingsScreen

/**
 * Sets the order of the bar items; each Screen supplies the route, title resource and icon used
 * below.
 */
private val screens = listOf(Screen.Dashboard, Screen.Map, Screen.Relays, Screen.Devices, Screen.Settings)

@Composable
fun MainScreen() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null until the NavHost has a current destination; in that case no item is highlighted.
    val currentRoute = backStackEntry?.destination?.route

    Scaffold(
        bottomBar = {
            NavigationBar {
                screens.forEach { screen ->
                    val title = stringResource(screen.titleRes)
                    NavigationBarItem(
                        selected = currentRoute == screen.route,
                        onClick = {
                            navController.navigate(screen.route) {
                                // Pops everything above the start destination and saves its state,
                                // so switching tabs never stacks screens and Back from any tab
                                // leads to the dashboard.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                // Tapping the tab already shown does not push a second copy of it.
                                launchSingleTop = true
                                // Brings back the state saved when this tab was last popped, so a
                                // tab reopens as it was left.
                                restoreState = true
                            }
                        },
                        icon = { Icon(screen.icon, contentDescription = title) },
                        label = { Text(title) }
                    )
                }
            }
        }
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Dashboard.route,
            modifier = Modifier.padding(padding)
        ) {
            // Route contents are the composable singletons of ComposableSingletons.
            composable(Screen.Dashboard.route) { ComposableSingletons.dashboardRoute(this, it, currentComposer, 0) }
            composable(Screen.Relays.route) { ComposableSingletons.relaysRoute(this, it, currentComposer, 0) }
            composable(Screen.Map.route) { ComposableSingletons.mapRoute(this, it, currentComposer, 0) }
            composable(Screen.Devices.route) { ComposableSingletons.devicesRoute(this, it, currentComposer, 0) }
            composable(Screen.Settings.route) { SettingsScreen() }
        }
    }
}
