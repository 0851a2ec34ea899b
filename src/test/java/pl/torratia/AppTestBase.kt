package pl.torratia

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.torratia.data.preferences.dataStore
import pl.torratia.stub.BackendStub

/** The MQTT broker (moquette, in-process on 127.0.0.1) and a client standing in for the vehicle's box. */
object Broker {
    private val server by lazy {
        Server().apply {
            startServer(MemoryConfig(Properties().apply {
                setProperty("host", "127.0.0.1"); setProperty("port", "0")
                setProperty("allow_anonymous", "true"); setProperty("persistence_enabled", "false")
            }))
            while (port == 0) Thread.sleep(20) // the port is known once the broker has bound it in the background
        }
    }
    val url: String get() = "tcp://127.0.0.1:${server.port}"
    /** Every message the broker delivered on obd2mqtt/#, as topic=payload. */
    val received = CopyOnWriteArrayList<String>()
    val box: MqttClient by lazy {
        MqttClient(url, "box", MemoryPersistence()).apply {
            connect()
            subscribe("obd2mqtt/#") { topic, msg -> received += "$topic=$msg" }
        }
    }

    private fun appClientIds() = server.listConnectedClients().map { it.clientID }.filter { it.startsWith("android_") }

    /** App clients connected to the broker (earlier tests' stay connected). */
    fun appClients() = appClientIds().size

    /** Drops the app clients' connections, as a lost network would. */
    fun dropAppClients() = appClientIds().forEach { server.disconnectClient(it) }

    fun publish(topic: String, payload: String) = box.publish(topic, MqttMessage(payload.toByteArray()).apply { qos = 1 })
}

/** Starts the stand-ins, points the app at them and launches MainActivity as Android would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xxhdpi")
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var backend: BackendStub
    var scenario: ActivityScenario<MainActivity>? = null
    private var appClientsBefore = 0
    /** Whether this test's app has connected to the broker. */
    fun appConnected() = Broker.appClients() > appClientsBefore
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIns() {
        backend = BackendStub().start()
        System.setProperty("evotech.api.url", backend.url)
        System.setProperty("evotech.mqtt.url", Broker.url)
        Broker.box
        Broker.received.clear()
        appClientsBefore = Broker.appClients()
        editPrefs { context.dataStore.edit { it.clear() } }
    }

    @After
    fun stopStandIns() {
        scenario?.close()
        runCatching { backend.stop() }
    }

    /** Edits the preferences off the main thread, which keeps running: the app's own edits run their blocks there. */
    fun editPrefs(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.IO).launch { block() }
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); job.isCompleted }
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
        try {
            compose.waitUntil(timeoutMillis) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            throw AssertionError("'$text' not shown; screen: ${screenText()}", e)
        }
    }

    fun screenText(): List<String> = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /** Opens a bottom-bar entry. */
    fun tab(title: String) = compose.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /** Publishes as the vehicle's box until the screen shows [text] (the app subscribes asynchronously). */
    fun publishUntil(topic: String, payload: String, text: String) {
        compose.waitUntil(10_000) {
            Broker.publish(topic, payload)
            Thread.sleep(200)
            compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Taps a device on the Devices screen until it is marked selected. */
    fun selectDevice(name: String) {
        val selected = hasText(name) and androidx.compose.ui.test.hasContentDescription("Wybrane")
        compose.waitUntil(10_000) {
            if (compose.onAllNodes(selected).fetchSemanticsNodes().isEmpty()) {
                compose.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty() && run {
                    compose.onNode(hasText(name)).performClick(); Thread.sleep(200); false
                }
            } else true
        }
    }

    fun signIn(user: String = "jan", password: String = "tajne123") {
        launch()
        waitText("Zaloguj")
        compose.onNodeWithText("Nazwa użytkownika").performTextInput(user)
        compose.onNodeWithText("Hasło").performTextInput(password)
        compose.onNodeWithText("Zaloguj").performClick()
        waitText("Pulpit")
        waitText("Ford Transit") // the dashboard has selected the first device
    }
}
