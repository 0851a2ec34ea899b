/*
 * Builds one composable lambda instance for each of four main routes (dashboard, relays, map,
 * devices), and each one wraps that route's content value through the private route adapter. Each
 * instance is created once inside the object with its own fixed key and tracked set to false.
 * Callers therefore reuse the same lambda object instead of getting a new one per composition.
 */
package pl.torratia.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation.NavBackStackEntry

object ComposableSingletons {
    /**
     * Compose uses each key as the lambda's identity, so every route keeps a distinct key, and
     * changing or reusing one changes that identity.
     */
    internal val dashboardRoute = composableLambdaInstance(
        key = -478286512,
        tracked = false,
        block = route(DashboardRouteContent)
    )

    internal val relaysRoute = composableLambdaInstance(
        key = -1818969351,
        tracked = false,
        block = route(RelaysRouteContent)
    )

    internal val mapRoute = composableLambdaInstance(
        key = -669137064,
        tracked = false,
        block = route(MapRouteContent)
    )

    internal val devicesRoute = composableLambdaInstance(
        key = 480695223,
        tracked = false,
        block = route(DevicesRouteContent)
    )

    /**
     * The compose compiler already wraps each route content in a ComposableLambda, and a
     * ComposableLambda's block must be a plain four-argument function, so this calls through it.
     */
    private fun route(content: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit) =
        { scope: AnimatedVisibilityScope, entry: NavBackStackEntry, composer: Composer, changed: Int ->
            (content as ComposableLambda).invoke(scope, entry, composer, changed)
        }
}
