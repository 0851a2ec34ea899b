/*
 * Covers getting in and out through the sign-in screen with AppTestBase: password and QR pairing
 * sign-in, error texts for bad input, a stored session the backend rejects, and tokens that expire
 * mid-use. Most cases end by checking what the stored preferences hold.
 */
package pl.torratia

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.torratia.data.model.UserSession
import pl.torratia.data.preferences.UserPreferences

class SignInTest : AppTestBase() {
    private val prefs get() = UserPreferences(context)

    @Test
    fun startsToSignInScreen() {
        launch()
        waitText("Logowanie")
        // The application under test is the app's own EvoTechApp class.
        assertTrue(context is EvoTechApp)
        compose.onNodeWithText("Kod parowania (QR)").assertIsDisplayed()
    }

    @Test
    fun passwordSignInSavesSessionAndOpensMainScreen() {
        signIn()
        val session = runBlocking { prefs.userSession.first() }!!
        assertEquals("jan@kowalski.example", session.email)
        assertEquals("Jan Kowalski", session.displayName)
    }

    @Test
    fun emptyFieldAndWrongPasswordShowErrors() {
        launch()
        waitText("Zaloguj")
        // Submitting empty fields gives the wrong-credentials text, while a wrong password gives
        // the no-access text and saves no session.
        compose.onNodeWithText("Zaloguj").performClick()
        waitText("Nieprawidłowa nazwa użytkownika lub hasło.")
        compose.onNodeWithText("Nazwa użytkownika").performTextInput("jan")
        compose.onNodeWithText("Hasło").performTextInput("zle")
        compose.onNodeWithText("Zaloguj").performClick()
        waitText("Brak dostępu. Sprawdź dane logowania.")
        assertNull(runBlocking { prefs.userSession.first() })
    }

    @Test
    fun qrCodePairsOnceAndIsThenRefused() {
        launch()
        waitText("Zaloguj")
        // The code belongs to user ola and is removed from the backend's codes when used. After
        // the session is cleared, the same code must therefore fail with status 400.
        compose.onNodeWithText("Kod parowania (QR)").performTextInput("QR-5M1P-44ZB")
        compose.onNodeWithText("Połącz kodem QR").performClick()
        waitText("Pulpit")
        waitText("Toyota Hilux") // the dashboard has saved its first device: a read during that write finds no file
        assertEquals("ola", runBlocking { prefs.userSession.first() }!!.username)

        editPrefs { prefs.clearUserSession() }
        waitText("Połącz kodem QR")
        compose.onNodeWithText("Kod parowania (QR)").performTextInput("QR-5M1P-44ZB")
        compose.onNodeWithText("Połącz kodem QR").performClick()
        waitText("Błąd parowania: 400")
    }

    @Test
    fun savedSessionOpensMainScreenAndRejectedTokenBringsBackSignIn() {
        // The backend holds no session for this token and answers 403 to calls made with it, so
        // the app must return to sign-in and clear the stored session.
        editPrefs { prefs.saveUserSession(UserSession("not-issued", "jan@kowalski.example", "Jan Kowalski", "jan")) }
        launch()
        waitText("Logowanie")
        assertNull(runBlocking { prefs.userSession.first() })
    }

    @Test
    fun expiredTokenOnAnyCallReturnsToSignIn() {
        signIn()
        compose.onNodeWithText("Urządzenia").performClick()
        waitText("Ford Transit")
        // Every issued token now counts as expired, so the next refresh gets a 403 Expired token
        // and must send the user back to sign-in.
        backend.expireAllTokens()
        compose.onNodeWithContentDescription("Odśwież").performClick()
        waitText("Logowanie")
        assertNull(runBlocking { prefs.userSession.first() })
    }
}
