/*
 * End-to-end tests that drive the running app against AppTestBase's backend and broker: the
 * devices list and its selection, live dashboard values over MQTT, and the map page. Each test
 * signs in, then finds nodes by text or content description and checks the screen, the stored
 * preferences or the WebView's recorded URL and script.
 */
package pl.torratia

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.torratia.data.preferences.UserPreferences

class DevicesDashboardMapTest : AppTestBase() {
    /**
     * A new UserPreferences on each access, reading the same preferences file the app writes.
     */
    private val prefs get() = UserPreferences(context)

    private fun selected(name: String) = hasText(name) and hasContentDescription("Wybrane")

    @Test
    fun devicesListMarksSelectionTapSelectsAndFailedRefreshKeepsList() {
        signIn()
        tab("Urządzenia")
        waitText("Toyota Hilux")
        // Right after sign-in, exactly one card is marked selected: the device the dashboard chose
        // first.
        compose.waitUntil(5_000) { compose.onAllNodes(selected("Ford Transit")).fetchSemanticsNodes().size == 1 }
        selectDevice("Iveco Daily")
        assertEquals(0, compose.onAllNodes(selected("Ford Transit")).fetchSemanticsNodes().size)
        assertEquals("ESP32_C3", runBlocking { prefs.selectedDeviceId.first() })

        // With the backend stopped, a refresh must fail, show the connection error and keep the
        // earlier list.
        backend.stop()
        compose.onNodeWithContentDescription("Odśwież").performClick()
        waitText("Brak połączenia z serwerem. Sprawdź internet.")
        compose.onNodeWithText("Toyota Hilux").assertExists()
    }

    @Test
    fun dashboardShowsTelemetryThenLiveMqttValuesAndFollowsConnectionAndDropdown() {
        signIn()
        // Matches are exact, so each value is checked as a node whose text is the number followed
        // by one space.
        waitText("2150 ")
        waitText("Online")
        compose.onNodeWithText("Dostęp: Twoje urządzenie", substring = true).assertExists()
        publishUntil("obd2mqtt/ESP32_A1_rpm", "3100", "3100 ")
        Broker.publish("obd2mqtt/ESP32_A1_speed", "95")
        waitText("95 ")
        // After a non-numeric rpm and an offline connection message, the screen must show Offline
        // and 0. A padded, mixed-case online message must then bring 3100 back.
        Broker.publish("obd2mqtt/ESP32_A1_rpm", "n/a")
        Broker.publish("obd2mqtt/ESP32_A1_connection", "offline")
        waitText("Offline")
        waitText("0 ")
        Broker.publish("obd2mqtt/ESP32_A1_connection", " Online ")
        waitText("3100 ")

        // Tapping the current device's name opens the chooser; picking another device must switch
        // the telemetry, the access label and the MQTT topics to that device's id.
        compose.onNodeWithText("Ford Transit").performClick()
        waitText("Iveco Daily")
        compose.onNodeWithText("Iveco Daily").performClick()
        waitText("1400 ")
        waitText("Dostęp: Operator", substring = true)
        publishUntil("obd2mqtt/ESP32_C3_rpm", "1750", "1750 ")

        // After a lost broker connection the app reconnects and its subscriptions follow
        Broker.dropAppClients()
        publishUntil("obd2mqtt/ESP32_C3_connection", "online", "Online")
        publishUntil("obd2mqtt/ESP32_C3_rpm", "1900", "1900 ")
    }

    @Test
    fun mapLoadsPageWithTokenAndDeviceAndInjectsMarker() {
        // Angle brackets in the device name let the injected marker script be checked for HTML
        // escaping.
        backend.devices.getValue("ESP32_B2").addProperty("device_name", "Toyota Hilux <4x4>")
        signIn()
        tab("Urządzenia")
        selectDevice("Toyota Hilux <4x4>")
        tab("Mapa")
        waitText("Ładowanie mapy...")
        val token = runBlocking { prefs.authToken.first() }
        var webView: WebView? = null
        // Polls, letting Compose go idle each round, until a WebView is found in the activity's
        // view tree and Robolectric has recorded script evaluated in it.
        compose.waitUntil(5_000) {
            compose.waitForIdle()
            scenario!!.onActivity { webView = findWebView(it.window.decorView) }
            webView?.let { shadowOf(it).lastEvaluatedJavascript } != null
        }
        val shadow = shadowOf(webView!!)
        // The loaded page must carry the stored token and the selected device's id as query
        // parameters.
        assertEquals("https://maps.example/?evotech_map=1&token=$token&device_id=ESP32_B2", shadow.lastLoadedUrl)
        assertTrue(shadow.lastEvaluatedJavascript.contains("var _lat = 50.0647;"))
        assertTrue(shadow.lastEvaluatedJavascript.contains("var _color = '#f97316';"))
        assertTrue(shadow.lastEvaluatedJavascript.contains("var _name = 'Toyota Hilux &lt;4x4&gt;';"))
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
