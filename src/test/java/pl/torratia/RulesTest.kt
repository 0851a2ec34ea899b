/*
 * Checks the app's building blocks without the UI, under Robolectric: the auth interceptor and
 * repository, the relay status and device models, error texts, stored preferences, and the map,
 * relay and devices view models. Network tests run against a BackendStub started for each test
 * instance and stopped after it. One test uses a bare JDK server instead, to serve bodies the stub
 * never sends. Before each test the data store is wiped and Main is replaced with an unconfined
 * test dispatcher. Results that arrive asynchronously are awaited by polling with eventually.
 */
package pl.torratia

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.torratia.data.api.AuthInterceptor
import pl.torratia.data.api.EvoTechApi
import pl.torratia.data.model.Device
import pl.torratia.data.model.LegacyRelay
import pl.torratia.data.model.LoginResponse
import pl.torratia.data.model.RelayChannel
import pl.torratia.data.model.RelayStatusResponse
import pl.torratia.data.mqtt.MqttManager
import pl.torratia.data.preferences.UserPreferences
import pl.torratia.data.preferences.dataStore
import pl.torratia.data.repository.AuthRepository
import pl.torratia.data.repository.DeviceRepository
import pl.torratia.data.repository.RelayRepository
import pl.torratia.stub.BackendStub
import pl.torratia.ui.components.friendlyErrorMessage
import pl.torratia.ui.devices.DevicesViewModel
import pl.torratia.ui.map.MapViewModel
import pl.torratia.ui.relay.RelayViewModel
import pl.torratia.util.Result
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The rules the jobs rest on, each where a fault would hide. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = UserPreferences(context)
    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly seeded backend
     * on a free port.
     */
    private val backend = BackendStub().start()

    @Before
    fun clean() {
        // With this dispatcher, coroutines dispatched to Main start at once on the calling thread;
        // resetMain in stop restores the default.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    @After
    fun stop() {
        Dispatchers.resetMain()
        backend.stop()
    }

    /**
     * Builds the real API client against url. By default the token supplier reads the stored token
     * whenever AuthInterceptor asks, so calls made after a login carry it.
     */
    private fun api(url: String = backend.url, token: () -> String? = { runBlocking { prefs.authToken.first() } }) = Retrofit.Builder()
        .baseUrl(url).client(OkHttpClient.Builder().addInterceptor(AuthInterceptor(token)).build())
        .addConverterFactory(GsonConverterFactory.create()).build().create(EvoTechApi::class.java)

    /**
     * Polls check every 50 ms and fails once 5 s pass without it holding; a check that holds at
     * once returns without sleeping.
     */
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) { assertTrue("condition not met in time", System.currentTimeMillis() < end); Thread.sleep(50) }
    }

    @Test
    fun authInterceptorSkipsLoginAddsTokenElsewhereAndReportsOnlyJwtExpiry() {
        var expired = 0
        val seen = mutableListOf<Request>()
        // The second interceptor answers in place of the network and records each request as
        // AuthInterceptor passed it on, so the header and URL it produced can be inspected.
        fun call(path: String, code: Int, body: String) = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor({ "t1" }, { expired++ }))
            .addInterceptor { chain ->
                seen += chain.request()
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("x")
                    .body(body.toResponseBody()).build()
            }.build().newCall(Request.Builder().url("http://127.0.0.1/$path").build()).execute().close()

        // The token path itself gets no Authorization header, and its 403 is not taken as expiry,
        // even though the supplier returns t1.
        call("wp-json/jwt-auth/v1/token", 403, "jwt_auth_invalid_token")
        assertNull(seen.last().header("Authorization"))
        assertEquals(0, expired)
        // A path that only starts with the token path is treated like any other call: it gets the
        // Bearer header and no token query parameter.
        call("wp-json/jwt-auth/v1/token/validate", 200, "{}")
        assertEquals("Bearer t1", seen.last().header("Authorization"))
        assertNull(seen.last().url.queryParameter("token"))
        // A 403 counts as expiry only when the body says Expired token; a plain forbidden body
        // leaves the counter at 0.
        call("wp-json/evotech/v1/devices", 403, """{"code":"rest_forbidden"}""")
        assertEquals(0, expired)
        call("wp-json/evotech/v1/devices", 403, """{"message":"Expired token"}""")
        assertEquals(1, expired)
    }

    @Test
    fun loginResponseTakesEitherTokenKey() {
        assertEquals("a", Gson().fromJson("""{"token":"a"}""", LoginResponse::class.java).jwtToken)
        assertEquals("b", Gson().fromJson("""{"jwt_token":"b"}""", LoginResponse::class.java).jwtToken)
    }

    @Test
    fun authRepositoryRefusesMissingTokenAndFillsMissingNames() {
        // The server answers every path with the current body, so reassigning body changes what
        // the next login receives.
        var body = """{"user_email":"x@y.example"}"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> val b = body.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        try {
            val repo = AuthRepository(api("http://127.0.0.1:${server.address.port}/"), prefs)
            val missing = runBlocking { repo.login("jan", "p") }
            assertTrue((missing as Result.Error).exception.message!!.contains("No token"))
            assertNull(runBlocking { prefs.userSession.first() })
            body = """{"token":"t9"}"""
            val session = (runBlocking { repo.login("jan", "p") } as Result.Success).data
            assertEquals(listOf("t9", "jan@vendor.example", "jan", "jan"), listOf(session.token, session.email, session.displayName, session.username))
            assertEquals(session, runBlocking { prefs.userSession.first() })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun relayStatusUnifiesNewLegacyAndEmptyFormats() {
        val ch = RelayChannel(2, 1, 1, 0, null, null, null)
        val legacy = listOf(LegacyRelay(0, "L", true, null), LegacyRelay(1, "P", false, null))
        // A non-empty channel list wins over legacy relays. With an empty one, the legacy relays
        // become channels: an on relay gives desired and reported 1, an off one 0.
        assertEquals(listOf(ch), RelayStatusResponse("d", null, null, "online", listOf(ch), legacy).unifiedChannels)
        val fromLegacy = RelayStatusResponse("d", null, null, null, emptyList(), legacy)
        assertEquals(listOf(1 to 1, 0 to 0), fromLegacy.unifiedChannels.map { it.desired to it.reported })
        assertTrue(fromLegacy.isOnline)
        assertEquals(emptyList<RelayChannel>(), RelayStatusResponse("d", null, null, "offline", null).unifiedChannels)
        assertFalse(RelayStatusResponse("d", null, null, "connected", null).isOnline)
    }

    @Test
    fun relayChannelAndDeviceFlags() {
        // These values disagree with each other: isOn is false while isPending and hasTimer are
        // both true.
        val odd = RelayChannel(0, 1, 2, 1, "", null, null)
        assertFalse(odd.isOn)
        assertTrue(odd.isPending && odd.hasTimer)
        // For Device, connected counts as online, isOnlineFromApi set to false overrides online,
        // and the display name falls back to the id.
        assertTrue(Device("a", null, null, null, null, null, connectionStatus = "connected").isOnline)
        assertFalse(Device("a", null, null, null, null, null, connectionStatus = "online", isOnlineFromApi = false).isOnline)
        assertEquals("a", Device("a", null, null, null, null, null).displayName)
    }

    @Test
    fun friendlyErrorMessageTakesBranchesInOrder() {
        // Several inputs could match more than one branch, so the order is what is tested. The
        // password case beats network, and expired beats 403. A pairing error passes through
        // unchanged, unmatched text gives the connection message, and blank text gives the unknown
        // one.
        assertEquals("Nieprawidłowa nazwa użytkownika lub hasło.", friendlyErrorMessage("incorrect_password network"))
        assertEquals("Sesja wygasła. Zaloguj się ponownie.", friendlyErrorMessage("Expired token 403"))
        assertEquals("Brak dostępu. Sprawdź dane logowania.", friendlyErrorMessage("Login failed (403)"))
        assertEquals("Błąd parowania: 400", friendlyErrorMessage("Błąd parowania: 400"))
        assertEquals("Nie udało się połączyć z serwerem. Spróbuj ponownie.", friendlyErrorMessage("wait at line 3"))
        assertEquals("Wystąpił nieznany błąd.", friendlyErrorMessage(" "))
    }

    @Test
    fun sessionNeedsAllFourKeysAndChannelNamesStopAtSeven() {
        runBlocking {
            // Only three of the four session values are written, so no session is formed, though
            // the token alone is still readable.
            context.dataStore.edit {
                it[stringPreferencesKey("auth_token")] = "t"
                it[stringPreferencesKey("user_email")] = "e"
                it[stringPreferencesKey("user_display_name")] = "d"
            }
            assertNull(prefs.userSession.first())
            assertEquals("t", prefs.authToken.first())
            // Channel 8's name is stored and can be read on its own, but allChannelNames stops at
            // channel 7.
            prefs.saveChannelName(7, "seven")
            prefs.saveChannelName(8, "eight")
            assertEquals(mapOf(7 to "seven"), prefs.allChannelNames.first())
            assertEquals("eight", prefs.getChannelName(8).first())
        }
    }

    @Test
    fun mapPrefixesSharedDevicesOnce() {
        val api = api()
        runBlocking { AuthRepository(api, prefs).login("jan", "tajne123") }
        val devices = DeviceRepository(api, prefs)
        runBlocking { prefs.saveSelectedDevice("ESP32_B2") }
        val vm = MapViewModel(prefs, devices)
        // Waits until the flow shows a shared_ id, which must be exactly one prefix on ESP32_B2;
        // ESP32_A1 then comes through without it.
        assertEquals("shared_ESP32_B2", runBlocking { vm.selectedDeviceId.first { it?.startsWith("shared_") == true } })
        runBlocking { prefs.saveSelectedDevice("ESP32_A1") }
        assertEquals("ESP32_A1", runBlocking { vm.selectedDeviceId.first { it == "ESP32_A1" } })
    }

    @Test
    fun relayViewModelGuardsDialogsRevertsRefusalsAndMarksOfflineData() {
        val api = api()
        runBlocking { AuthRepository(api, prefs).login("jan", "tajne123"); prefs.saveSelectedDevice("ESP32_A1") }
        val vm = RelayViewModel(RelayRepository(api, MqttManager(context)), DeviceRepository(api, prefs), prefs)
        eventually { vm.uiState.value.channels.size == 4 }

        // A non-number keeps the timer dialog open on channel 2. Entering 15 closes it and starts
        // a timer, and the backend's channel 2 then holds 1.
        vm.showTimerDialog(2)
        vm.updateTimerSeconds("abc")
        vm.confirmTimer()
        assertEquals(2, vm.uiState.value.timerChannel)
        vm.updateTimerSeconds("15")
        vm.confirmTimer()
        eventually { vm.uiState.value.timerChannel == null && vm.uiState.value.channels[2].hasTimer }
        assertEquals(1, backend.channels.getValue("ESP32_A1")[2].state)

        // A blank name closes the editor without storing anything, as the later map holding only
        // channel 1 confirms; the next name is stored trimmed.
        vm.startEditingName(1)
        vm.updateEditingName("   ")
        vm.saveChannelName()
        eventually { vm.uiState.value.editingChannel == null }
        vm.startEditingName(1)
        vm.updateEditingName(" Brama ")
        vm.saveChannelName()
        eventually { vm.uiState.value.channelNames == mapOf(1 to "Brama") }

        runBlocking { prefs.saveSelectedDevice("ESP32_B2") }
        eventually { vm.uiState.value.deviceId == "ESP32_B2" && vm.uiState.value.channels.size == 2 }
        // ESP32_B2 refuses commands, so after the refusal channel 0 must be neither on nor
        // pending, and the snackbar reports the refusal.
        vm.toggleRelay(0, false)
        eventually { vm.uiState.value.snackbarMessage == "Błąd komendy" }
        assertFalse(vm.uiState.value.channels[0].isOn || vm.uiState.value.channels[0].isPending)

        backend.stop()
        eventually { vm.refresh(); vm.uiState.value.isOfflineData } // the toggle's own refresh may still land after the first
        // A failed refresh marks the data as offline but keeps the last two channels.
        assertEquals(2, vm.uiState.value.channels.size)

        // Removing the selected-device key clears the device id and sets the No device selected
        // error.
        runBlocking { context.dataStore.edit { it.remove(stringPreferencesKey("selected_device_id")) } }
        eventually { vm.uiState.value.error == "No device selected" }
        assertNull(vm.uiState.value.deviceId)
    }

    @Test
    fun devicesViewModelKeepsSelectionMadeWhileListLoads() {
        val api = api()
        runBlocking { AuthRepository(api, prefs).login("jan", "tajne123"); prefs.saveSelectedDevice("ESP32_A1") }
        val token = runBlocking { prefs.authToken.first() } // read now: a read during the selection's write finds no file
        lateinit var vm: DevicesViewModel
        // The selection is made while the devices request is held. The list that arrives
        // afterwards must keep that selection rather than restore the stored ESP32_A1; jan sees
        // three devices.
        synchronized(backend) { // the backend answers no request until this block ends
            vm = DevicesViewModel(DeviceRepository(api(token = { token }), prefs))
            vm.selectDevice("ESP32_C3")
            eventually { vm.uiState.value.selectedDeviceId == "ESP32_C3" }
        }
        eventually { vm.uiState.value.devices.size == 3 }
        assertEquals("ESP32_C3", vm.uiState.value.selectedDeviceId)
    }
}
