/*
 * Relay actions, each paired with its lowercase string kept in value.
 */
package pl.torratia.data.model

enum class RelayAction(val value: String) {
    ON("on"),
    OFF("off"),
    PULSE("pulse"),
    TIMER("timer")
}
