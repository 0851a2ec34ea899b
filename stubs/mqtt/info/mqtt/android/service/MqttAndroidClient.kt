/*
 * Stand-in for info.mqtt.android.service.MqttAndroidClient, which no registry serves here.
 * Only the members MqttManager calls; each is handed on to Paho's MqttAsyncClient
 * (in-memory persistence, no Android service).
 */
package info.mqtt.android.service

import android.content.Context
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttAndroidClient(context: Context, serverURI: String, clientId: String) {
    private val client = MqttAsyncClient(serverURI, clientId, MemoryPersistence())

    fun setCallback(callback: MqttCallback) = client.setCallback(callback)

    fun connect(options: MqttConnectOptions, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        client.connect(options, userContext, callback)

    fun disconnect(): IMqttToken = client.disconnect()

    /** Releases the client; after a disconnect, once that has finished. */
    fun close() = client.close()

    fun subscribe(topic: String, qos: Int, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        client.subscribe(topic, qos, userContext, callback)

    fun subscribe(topics: Array<String>, qos: IntArray, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        client.subscribe(topics, qos, userContext, callback)

    fun unsubscribe(topic: String): IMqttToken = client.unsubscribe(topic)

    fun unsubscribe(topics: Array<String>): IMqttToken = client.unsubscribe(topics)

    fun publish(topic: String, message: MqttMessage, userContext: Any?, callback: IMqttActionListener?) =
        client.publish(topic, message, userContext, callback)
}
