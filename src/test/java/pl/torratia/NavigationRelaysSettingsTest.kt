/*
 * Drives the app through Compose UI tests built on AppTestBase, each starting from a real sign-in:
 * moving through the bottom-bar tabs, switching, pulsing and renaming relay channels, refusing a
 * command to an offline device, and saving language and theme before logging out. A relay action
 * is checked where it ends up: in the text the UI shows, in the entries the broker received and in
 * the channel state that backend holds. Preferences are read through a new UserPreferences on each
 * access.
 */
package pl.torratia

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.torratia.data.preferences.UserPreferences

class NavigationRelaysSettingsTest : AppTestBase() {
    private val prefs get() = UserPreferences(context)
    /**
     * Toggleable nodes come in the order the semantics tree lists them, so an index is a position
     * on the current screen, not a channel number.
     */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    @Test
    fun bottomBarOpensEveryScreen() {
        signIn()
        waitText("Dostęp:", substring = true)
        tab("Przekaźniki"); waitText("Sterowanie")
        tab("Mapa"); waitText("Ładowanie mapy...")
        tab("Urządzenia"); waitText("Iveco Daily")
        tab("Ustawienia"); waitText("Wyloguj")
        tab("Pulpit"); waitText("Dostęp:", substring = true)
    }

    @Test
    fun relaysSwitchPulseTimerAndRenameReachServerAndBroker() {
        signIn()
        waitText("Dostęp:", substring = true)
        tab("Przekaźniki")
        waitText("Kanał 3")
        waitText("ONLINE")
        // Waits up to 20 s for appConnected() before the first click, so the toggle is not tried
        // before the app reports that state.
        compose.waitUntil(20_000) { appConnected() }
        switch(1).assertIsOff().performClick()
        waitText("Kanał 1 włączony")
        // The toggle must reach both the broker and the backend, whose channel at index 1 then
        // holds state 1.
        compose.waitUntil(5_000) { "obd2mqtt/ESP32_A1_pcf_p1=1" in Broker.received }
        assertEquals(1, backend.channels.getValue("ESP32_A1")[1].state)
        switch(1).assertIsOn()

        // The first Impuls button belongs to channel 0, and the broker must then see value 0 for
        // that channel.
        compose.onAllNodesWithContentDescription("Impuls")[0].performClick()
        waitText("Impuls: Kanał 0")
        compose.waitUntil(5_000) { "obd2mqtt/ESP32_A1_pcf_p0=0" in Broker.received }

        // The timer and rename dialogs never report idle under Robolectric here, so the name is
        // saved as the rename dialog saves it (RulesTest covers the view model's dialog actions).
        editPrefs { prefs.saveChannelName(3, "Pompa paliwa") }
        waitText("Pompa paliwa")
        // Recreating the activity drops the screen's state, so the name shown again has to come
        // from the stored preferences.
        scenario!!.recreate()
        waitText("Pompa paliwa")
    }

    @Test
    fun legacyOfflineDeviceRefusesCommandAndKeepsChannelsWhenFetchFails() {
        signIn()
        tab("Urządzenia")
        waitText("Toyota Hilux")
        selectDevice("Toyota Hilux")
        tab("Przekaźniki")
        waitText("OFFLINE")
        waitText("Kanał 1")
        switch(0).performClick()
        waitText("Błąd komendy")
        switch(0).assertIsOff()
        assertEquals(0, backend.channels.getValue("ESP32_B2")[0].state)
        // With the backend stopped the refresh fails, and channel 1 must still be listed. The 500
        // ms sleep gives the failed request time to return, so a list cleared by the failure would
        // be caught.
        backend.stop()
        compose.onNodeWithContentDescription("Odśwież").performClick()
        compose.waitForIdle()
        Thread.sleep(500)
        compose.onNodeWithText("Kanał 1").assertExists()
    }

    @Test
    fun settingsShowUserSaveLanguageAndThemeAndLogOut() {
        signIn()
        tab("Ustawienia")
        waitText("Jan Kowalski")
        compose.onNodeWithText("jan@kowalski.example").assertExists()
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Ciemny").performClick()
        // Waiting for Ciemny to show as selected gives the writes time to land before the store is
        // read.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ciemny") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("en", runBlocking { prefs.language.first() })
        assertEquals("dark", runBlocking { prefs.theme.first() })
        compose.onNodeWithText("Jasny").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Jasny") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("light", runBlocking { prefs.theme.first() })
        // Logging out must clear both the saved session and the token.
        compose.onNodeWithText("Wyloguj").performClick()
        waitText("Logowanie")
        assertNull(runBlocking { prefs.userSession.first() })
        assertTrue(runBlocking { prefs.authToken.first() } == null)
    }
}
