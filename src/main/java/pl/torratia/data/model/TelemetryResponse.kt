/*
 * Gson wrapper whose telemetry key holds a VehicleTelemetry object.
 */
package pl.torratia.data.model

import com.google.gson.annotations.SerializedName

data class TelemetryResponse(
    @SerializedName("telemetry") val telemetry: VehicleTelemetry
)
