/*
 * Runs as a JUnit test so the app can be started against AppTestBase's local backend and broker,
 * and prints the visible text after each step. Steps are split on semicolons; each one is a verb,
 * then an argument after the first space.
 */
package pl.torratia

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

/**
 * The start command (see README), not a test: starts the stand-ins, launches MainActivity and
 * prints what the screen shows, then runs the optional steps given in -Dsteps, e.g.
 * "type Nazwa użytkownika=jan;type Hasło=tajne123;click Zaloguj;wait Pulpit;click Urządzenia".
 */
class AppStart : AppTestBase() {
    @Test
    fun start() {
        println("Backend stand-in: ${backend.url}   MQTT broker: ${Broker.url}")
        launch()
        compose.waitForIdle()
        // The extra second lets work that waitForIdle does not track, such as network or broker
        // replies, settle before the screen is printed.
        Thread.sleep(1000)
        show("start")
        // Blank entries are dropped, so a trailing semicolon or an unset property runs no steps.
        System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val verb = step.substringBefore(" ")
            val arg = step.substringAfter(" ")
            when (verb) {
                "type" -> compose.onNode(hasSetTextAction() and hasText(arg.substringBefore("="), substring = true))
                    .performTextInput(arg.substringAfter("="))
                "click" -> compose.onAllNodes(hasText(arg) or hasContentDescription(arg)).onFirstOrNull()?.performClick()
                    ?: println("no '$arg' on screen")
                "wait" -> waitText(arg, substring = true)
                "publish" -> Broker.publish(arg.substringBefore("="), arg.substringAfter("="))
                "expire" -> backend.expireAllTokens()
                else -> println("unknown step '$step' (type, click, wait, publish, expire)")
            }
            compose.waitForIdle()
            Thread.sleep(1000)
            show(step)
        }
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirstOrNull() =
        if (fetchSemanticsNodes().isEmpty()) null else get(0)

    private fun show(after: String) {
        compose.waitForIdle()
        println("=== screen after: $after ===")
        screenText().forEach { println("  $it") }
    }
}
