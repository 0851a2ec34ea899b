/*
 * Keeps one MQTT client connection for the app and reconnects it with capped exponential back-off
 * until a connect succeeds or disconnect cancels the attempts. It exposes per-device vehicle data
 * and connection status as cold flows, and publishes relay commands. Every incoming message goes
 * from the client callback into the shared messageFlow, and each open flow filters that stream by
 * topic. The activeTopics list records the topics of the open flows, so that a successful connect
 * can subscribe to them again. connectionState gates the flows, which wait for it to become true
 * before subscribing, while publishing fails at once when it is false.
 */
package pl.torratia.data.mqtt

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import info.mqtt.android.service.MqttAndroidClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import java.util.concurrent.atomic.AtomicReference
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import timber.log.Timber

/**
 * One instance holds the client, the connection state, the message stream and the topic list that
 * every caller shares.
 */
@Singleton
class MqttManager @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * Replaced by a new client on each connect attempt and null before the first attempt, so the
     * safe calls below do nothing until then.
     */
    private var mqttClient: MqttAndroidClient? = null

    // Topics of the open subscription flows (once per flow), subscribed again after a reconnect
    private val activeTopics = mutableListOf<String>()

    // Scope that lives as long as the singleton — used for connecting and reconnecting
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Becomes true only in the connect success listener and false on a lost connection, a failed
     * connect or disconnect.
     */
    private val _connectionState = MutableStateFlow(false)
    val connectionState: StateFlow<Boolean> = _connectionState.asStateFlow()

    // Message stream: emits (topic, payload) pairs
    private val messageFlow = MutableSharedFlow<Pair<String, String>>(
        replay = 0,
        extraBufferCapacity = 64
    )

    companion object {
        private const val BROKER_URL      = "tcp://203.0.113.253:1883"
        private const val BROKER_HOST     = "203.0.113.253"
        private const val BROKER_PORT     = 1883
        private const val USERNAME        = "writer"
        private const val PASSWORD        = "<MQTT_PASSWORD>"
        // QoS 1 is used for every subscribe, including the resubscribe after a connect, and for
        // relay publishes.
        private const val QOS             = 1
        // Upper bound of the exponential reconnect delay
        private const val MAX_RETRY_DELAY_S = 60L
    }

    // ─── Connection ─────────────────────────────────────────────────────────────

    fun isConnected(): Boolean = _connectionState.value

    /**
     * Connect to the MQTT broker. Retries indefinitely with exponential back-off.
     * [onSuccess] and [onFailure] are only reported for the first attempt.
     */
    fun connect(onSuccess: () -> Unit = {}, onFailure: (Throwable) -> Unit = {}) {
        // Returns immediately and runs on the IO dispatcher. Each call starts its own retry loop,
        // which stops once connectionState is true at the top of an iteration.
        managerScope.launch {
            connectWithRetry(onSuccess, onFailure)
        }
    }

    /**
     * Also started with no-op callbacks by connectionLost, so a lost connection is retried without
     * limit.
     */
    private suspend fun connectWithRetry(
        onSuccess: () -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // Attempt 0 skips the delay, so the first try, including one after a lost connection, runs
        // at once.
        var attempt = 0
        while (true) {
            // Stop once a connection has been established
            if (_connectionState.value) return
            if (attempt > 0) {
                // The delay is min(60, 2^attempt) seconds. Attempt 1 waits 2 s, attempt 5 waits 32
                // s, and attempt 6 computes 64 s, which is capped to 60 s.
                val delaySeconds = minOf(
                    MAX_RETRY_DELAY_S,
                    2.0.pow(attempt.toDouble()).toLong()   // 2, 4, 8, 16, 32, 60, 60, …
                )
                Timber.d("MQTT retry #$attempt — waiting ${delaySeconds}s before next attempt…")
                // The delay is cancellable, so cancelChildren in disconnect ends a waiting loop
                // here.
                delay(delaySeconds * 1_000L)
            }

            // Read before the increment so that only the first attempt reports to the caller's
            // callbacks, while later attempts pass no-op lambdas.
            val isFirst = attempt == 0
            attempt++
            val ok = connectOnce(
                onSuccess = { if (isFirst) onSuccess() },
                onFailure = { e -> if (isFirst) onFailure(e) }
            )
            // A failed attempt falls through to the next iteration with a longer delay, and the
            // number of attempts has no limit.
            if (ok) {
                Timber.d("MQTT connected on attempt #$attempt")
                return
            }
        }
    }

    /**
     * Builds a fresh client, starts the asynchronous connect, then polls for up to 20 s. The
     * connect listener and the timeout race through compareAndSet on succeeded, so only the first
     * of them decides the result. Returns true only if the success listener won.
     */
    private suspend fun connectOnce(
        onSuccess: () -> Unit,
        onFailure: (Throwable) -> Unit
    ): Boolean {
        // null until the connect callback or the timeout reports a result; the first to set it wins
        val succeeded = AtomicReference<Boolean?>(null)
        try {
            val clientId = "android_${System.currentTimeMillis()}"

            mqttClient = MqttAndroidClient(context, System.getProperty("evotech.mqtt.url", BROKER_URL), clientId).apply {
                setCallback(object : MqttCallback {
                    override fun connectionLost(cause: Throwable?) {
                        Timber.w(cause, "MQTT Connection lost — will reconnect")
                        _connectionState.value = false
                        // Trigger reconnect immediately on lost connection (infinite retry)
                        managerScope.launch { connectWithRetry({}, {}) }
                    }

                    // Every message on every subscribed topic lands here. The payload is the
                    // message bytes as text, and the flows do the filtering by topic.
                    override fun messageArrived(topic: String, message: MqttMessage) {
                        try {
                            val payload = message.toString()
                            Timber.d("MQTT RX: $topic retained=${message.isRetained} payload=$payload")
                            // tryEmit never suspends the client's callback thread. A message is
                            // lost if no flow is collecting, or if the 64-slot buffer is full and
                            // tryEmit returns false.
                            messageFlow.tryEmit(topic to payload)
                        } catch (e: Exception) {
                            Timber.e(e, "Error processing MQTT message")
                        }
                    }

                    override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    }
                })
            }

            val options = MqttConnectOptions().apply {
                userName = USERNAME
                password = PASSWORD.toCharArray()
                // With a clean session the broker keeps no subscriptions between connections,
                // which is why the success listener subscribes again.
                isCleanSession = true          // fresh session
                connectionTimeout = 15
                keepAliveInterval = 60
                isAutomaticReconnect = false   // we handle reconnection ourselves
            }

            Timber.d("MQTT: connecting to $BROKER_URL…")

            // Whichever of this listener and the polling loop below sets succeeded first decides
            // the attempt.
            mqttClient?.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    // An answer after the wait has ended belongs to an abandoned client
                    if (!succeeded.compareAndSet(null, true)) return
                    Timber.d("MQTT Connected successfully")
                    // Setting this true releases the flows waiting in connectionState.filter { it
                    // }.first(), and stops other retry loops at their next check.
                    _connectionState.value = true
                    // A clean session starts with no subscriptions: restore those of the open flows
                    val topics = synchronized(activeTopics) { activeTopics.distinct().toTypedArray() }
                    try {
                        // All topics are subscribed in one call with QoS 1 each. No listener is
                        // given, so only a thrown exception is logged.
                        if (topics.isNotEmpty()) mqttClient?.subscribe(topics, IntArray(topics.size) { QOS }, null, null)
                    } catch (e: Exception) {
                        Timber.e(e, "Resubscribe exception")
                    }
                    onSuccess()
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    // A failure that arrives after the timeout has already decided is ignored.
                    if (!succeeded.compareAndSet(null, false)) return
                    val e = exception ?: Exception("Unknown MQTT error")
                    Timber.e(e, "MQTT Connection failed")
                    _connectionState.value = false
                    onFailure(e)
                }
            })

            // Wait up to 20 s for the async callback
            var waited = 0
            // The loop runs 200 polls of 100 ms each, which makes the 20 s wait.
            while (succeeded.get() == null && waited < 200) { delay(100); waited++ }
            // compareAndSet lets a callback that arrives just after the loop still win, in which
            // case nothing is reported here.
            if (succeeded.compareAndSet(null, false)) {
                Timber.w("MQTT: connect timed out waiting for callback")
                onFailure(Exception("MQTT connect timed out"))
            }

        } catch (e: Exception) {
            Timber.e(e, "MQTT Connect exception")
            onFailure(e)
            // A thrown exception, for example from building the client or calling connect, makes
            // the attempt count as failed.
            succeeded.set(false)
        }
        // True only when the success listener set the value.
        return succeeded.get() == true
    }

    /**
     * The retry loops are cancelled first, so none of them can build and connect a new client
     * after this one is closed. If disconnect throws, close and the state change are skipped and
     * the error is only logged.
     */
    fun disconnect() {
        try {
            // A running retry loop must not connect again
            managerScope.coroutineContext.cancelChildren()
            mqttClient?.disconnect()
            mqttClient?.close()
            _connectionState.value = false
            Timber.d("MQTT Disconnected")
        } catch (e: Exception) {
            Timber.e(e, "MQTT Disconnect error")
        }
    }

    // ─── Subscriptions ──────────────────────────────────────────────────────────

    /**
     * Subscribe to the vehicle data topics of a device.
     * Automatically waits for the MQTT connection so it is safe to call before connect().
     */
    fun subscribeToVehicleData(deviceId: String): Flow<Pair<String, String>> {
        // Cold flow: each collector runs this block, subscribes, and unsubscribes when collection
        // ends.
        return callbackFlow {
            if (!isConnected()) {
                Timber.d("Waiting for MQTT connection...")
                // Suspends until connectionState turns true, and waits forever if no connect ever
                // succeeds.
                connectionState.filter { it }.first()
                Timber.d("MQTT Connected, subscribing to vehicle data")
            }

            // For "obd2mqtt/abc_rpm", substringBeforeLast("_") gives "obd2mqtt/abc", which matches
            // device "abc". The "_connection" topic would pass the same prefix test, so it is
            // excluded by its suffix. trySend does not suspend, and a value that does not fit the
            // channel buffer is dropped.
            val job = messageFlow
                .filter { (topic, _) ->
                    topic.substringBeforeLast("_") == "obd2mqtt/$deviceId" && !topic.endsWith("_connection")
                }
                .map { (fullTopic, payload) ->
                    val shortTopic = fullTopic.substringAfterLast("_")
                    // The key is the text after the last underscore, e.g. "engineLoad".
                    shortTopic to payload
                }
                .onEach { trySend(it) }
                .launchIn(this)

            // Sixteen topics, whose suffixes become the keys emitted by the flow.
            val topics = arrayOf(
                "obd2mqtt/${deviceId}_speed",
                "obd2mqtt/${deviceId}_rpm",
                "obd2mqtt/${deviceId}_engineLoad",
                "obd2mqtt/${deviceId}_engineCoolantTemp",
                "obd2mqtt/${deviceId}_intakeAirTemp",
                "obd2mqtt/${deviceId}_ambientAirTemp",
                "obd2mqtt/${deviceId}_fuelLevel",
                "obd2mqtt/${deviceId}_mafRate",
                "obd2mqtt/${deviceId}_throttle",
                "obd2mqtt/${deviceId}_batteryVoltage",
                "obd2mqtt/${deviceId}_odometer",
                "obd2mqtt/${deviceId}_distanceDriven",
                "obd2mqtt/${deviceId}_avgSpeed",
                "obd2mqtt/${deviceId}_topSpeed",
                "obd2mqtt/${deviceId}_numDTCs",
                "obd2mqtt/${deviceId}_milState"
            )

            val qosArray = IntArray(topics.size) { QOS }

            try {
                Timber.d("Subscribing to topics for $deviceId")
                // Added before subscribing, so a reconnect in between still restores them. +=
                // keeps duplicates when two flows watch the same device, and each flow later
                // removes only one copy of each topic.
                synchronized(activeTopics) { activeTopics += topics }
                mqttClient?.subscribe(topics, qosArray, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Timber.d("Subscribed to vehicle data topics")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Timber.e(exception, "Subscription failed")
                        // Ends the flow with this error for the collector, after which awaitClose
                        // runs its cleanup.
                        close(exception)
                    }
                })
            } catch (e: Exception) {
                Timber.e(e, "Subscribe exception")
                close(e)
            }

            // Keeps the producer alive until the collector cancels or close is called. It then
            // stops the message job, drops the topics from activeTopics and unsubscribes.
            awaitClose {
                job.cancel()
                synchronized(activeTopics) { topics.forEach { activeTopics.remove(it) } }
                try {
                    mqttClient?.unsubscribe(topics)
                    Timber.d("Unsubscribed from vehicle data")
                } catch (e: Exception) {
                    Timber.e(e, "Unsubscribe error")
                }
            }
        }
    }

    /**
     * Subscribe to the device connection-status topic.
     */
    fun subscribeToConnectionStatus(deviceId: String): Flow<String> {
        // Same wait, subscribe and cleanup sequence as the vehicle flow, for one topic whose raw
        // payload is emitted.
        return callbackFlow {
            if (!isConnected()) {
                connectionState.filter { it }.first()
            }

            // The vehicle data flow excludes this topic by its "_connection" suffix.
            val topic = "obd2mqtt/${deviceId}_connection"

            val job = messageFlow
                .filter { (t, _) -> t == topic }
                .map { (_, payload) -> payload }
                .onEach { trySend(it) }
                .launchIn(this)

            try {
                // Recorded so that a successful connect subscribes to this topic again, and
                // removed in awaitClose.
                synchronized(activeTopics) { activeTopics += topic }
                mqttClient?.subscribe(topic, QOS, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Timber.d("Subscribed to connection status")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Timber.e(exception, "Connection status subscription failed")
                        close(exception)
                    }
                })
            } catch (e: Exception) { close(e) }

            awaitClose {
                job.cancel()
                synchronized(activeTopics) { activeTopics.remove(topic) }
                try { mqttClient?.unsubscribe(topic) } catch (e: Exception) { Timber.e(e, "Unsubscribe error") }
            }
        }
    }

    // ─── Relay command ──────────────────────────────────────────────────────────

    fun publishRelayCommand(
        deviceId: String,
        channel: Int,
        value: Int,
        onSuccess: () -> Unit = {},
        onFailure: (Throwable) -> Unit = {}
    ) {
        // Fails at once without queuing when not connected.
        if (!isConnected()) { onFailure(Exception("MQTT not connected")); return }

        // Device "abc" and channel 2 give "obd2mqtt/abc_pcf_p2".
        val topic   = "obd2mqtt/${deviceId}_pcf_p$channel"
        // The payload is the decimal text of value, e.g. 1 becomes "1".
        val message = MqttMessage(value.toString().toByteArray()).apply {
            qos       = QOS
            // Not retained, so the broker does not replay the command to later subscribers.
            isRetained = false
        }

        try {
            mqttClient?.publish(topic, message, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Timber.d("Published relay command: $topic = $value")
                    onSuccess()
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Timber.e(exception, "Publish failed")
                    // A null exception is replaced, so onFailure always receives a Throwable.
                    onFailure(exception ?: Exception("Publish failed"))
                }
            })
        } catch (e: Exception) {
            Timber.e(e, "Publish exception")
            onFailure(e)
        }
    }
}
