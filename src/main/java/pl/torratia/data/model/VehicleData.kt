/*
 * Snapshot of vehicle readings in which every reading is nullable, so missing values stay distinct
 * from zero. Each snapshot is stamped with its creation time by default.
 */
package pl.torratia.data.model

data class VehicleData(
    val speed: Int? = null,
    val rpm: Int? = null,
    val engineLoad: Int? = null,
    val engineCoolantTemp: Int? = null,
    val intakeAirTemp: Int? = null,
    val ambientAirTemp: Int? = null,
    val fuelLevel: Float? = null,
    val mafRate: Float? = null,
    val throttle: Int? = null,
    val batteryVoltage: Float? = null,
    val odometer: Float? = null,
    val distanceDriven: Float? = null,
    val avgSpeed: Float? = null,
    val topSpeed: Int? = null,
    val numDTCs: Int? = null,
    val milState: Int? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * A null DTC count counts as zero, so no errors are reported.
     */
    val hasDTCErrors: Boolean
        get() = (numDTCs ?: 0) > 0

    /**
     * True only when milState is exactly 1; null or any other value means off.
     */
    val isMILOn: Boolean
        get() = (milState ?: 0) == 1
}
