package pl.torratia.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation.NavBackStackEntry

/**
 * One instance per route content, created once with this object and then reused.
 */
object ComposableSingletons {
    /**
     * Each key must differ from the other instances, since it identifies the group.
     */
    internal val lambda1 = composableLambdaInstance(
        key = -478286512,
        tracked = false,
        block = route(MainScreenLambda1)
    )

    internal val lambda2 = composableLambdaInstance(
        key = -1818969351,
        tracked = false,
        block = route(MainScreenLambda2)
    )

    internal val lambda3 = composableLambdaInstance(
        key = -669137064,
        tracked = false,
        block = route(MainScreenLambda3)
    )

    internal val lambda4 = composableLambdaInstance(
        key = 480695223,
        tracked = false,
        block = route(MainScreenLambda4)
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
