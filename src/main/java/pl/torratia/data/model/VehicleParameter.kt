package pl.torratia.data.model

/**
 * Pojedynczy parametr
 */
data class VehicleParameter(
    val name: String,
    val value: String,
    val timestamp: Long = System.currentTimeMillis()
)
