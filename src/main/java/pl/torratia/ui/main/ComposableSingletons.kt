package pl.torratia.ui.main

import androidx.compose.runtime.internal.composableLambdaInstance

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
        block = MainScreenLambda1
    )

    internal val lambda2 = composableLambdaInstance(
        key = -1818969351,
        tracked = false,
        block = MainScreenLambda2
    )

    internal val lambda3 = composableLambdaInstance(
        key = -669137064,
        tracked = false,
        block = MainScreenLambda3
    )

    internal val lambda4 = composableLambdaInstance(
        key = 480695223,
        tracked = false,
        block = MainScreenLambda4
    )
}
