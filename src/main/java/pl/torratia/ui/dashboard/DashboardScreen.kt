/*
 * Shows the vehicle dashboard by collecting DashboardViewModel's uiState and drawing, from top to
 * bottom, a device selector, an animated Online/Offline badge, two large gauges and three small
 * ones. When the device is offline, every gauge gets zeroed readings instead of the last known
 * values. Picking a vehicle only calls viewModel.selectDevice. The selector reads its current
 * choice from uiState.deviceId, so it changes only when the state changes. VehicleSelectorSection
 * keeps just one piece of state, the menu's open/closed flag, and StatusDot draws the coloured
 * dots used by the legend and the selector.
 */
package pl.torratia.ui.dashboard

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import pl.torratia.data.model.Device
import pl.torratia.ui.components.ErrorCard

/**
 * Ekran dashboardu z gaugami.
 * Status dot (Twoje urządzenie/Gość/Operator), etykieta roli, wyzerowane gauge gdy offline.
 */
@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel = hiltViewModel()
) {
    // collectAsState recomposes the whole screen on each new uiState emission, so the offline
    // zeroing and the badge colour below are recomputed every time.
    val uiState by viewModel.uiState.collectAsState()

    // Przy braku połączenia wszystkie wskaźniki pokazują zera
    val vehicleData = if (uiState.isDeviceOnline) uiState.vehicleData else uiState.vehicleData.copy(
        speed = 0, rpm = 0, fuelLevel = 0f, engineCoolantTemp = 0, batteryVoltage = 0f,
        intakeAirTemp = 0, engineLoad = 0
    )

    // Animowany kolor badge – płynne przejście Online/Offline (600ms)
    val badgeColor by animateColorAsState(
        targetValue = if (uiState.isDeviceOnline) Color(0xFF22C55E) else Color(0xFFEF4444),
        animationSpec = tween(600),
        label = "badgeColor"
    )

    // The two weighted rows split whatever height the unweighted children leave in a 1.2 : 0.8
    // ratio. For example, 500dp left over gives 300dp to the speedometer row and 200dp to the
    // small gauges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Vehicle selector section
        VehicleSelectorSection(
            devices = uiState.devices,
            selectedDeviceId = uiState.deviceId,
            onDeviceSelected = { deviceId -> viewModel.selectDevice(deviceId) }
        )

        Spacer(modifier = Modifier.height(8.dp))

        // ONLINE/OFFLINE badge z auto-color
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF1A1A1A))
                .border(1.dp, badgeColor.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The dot, the label and the border all use the same animated badgeColor, so they fade
            // between green and red together over 600ms.
            Canvas(modifier = Modifier.size(8.dp)) {
                drawCircle(color = badgeColor)
            }
            Spacer(modifier = Modifier.width(6.dp))
            // The text switches to the new word at once, while its colour is still animating.
            Text(
                text = if (uiState.isDeviceOnline) "Online" else "Offline",
                color = badgeColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Główna zawartość
        if (uiState.isLoading && uiState.vehicleData.timestamp == 0L) {
            // The spinner shows only while loading and before any reading has arrived, meaning
            // vehicleData.timestamp is still 0. After the first timestamped reading, later loads
            // keep the gauges on screen. The error card sits only in the other branch, so an error
            // is not shown while the spinner is up.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Color(0xFF00BFFF))
            }
        } else {
            // Speedometer + Tachometer Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1.2f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Speedometer (lewa strona)
                Box(
                    modifier = Modifier.weight(1f).padding(4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Null speed falls back to 0. When offline, the value is already 0 from the
                    // zeroed copy.
                    SpeedometerGauge(
                        speed = (vehicleData.speed ?: 0).toFloat(),
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Tachometer (prawa strona)
                Box(
                    modifier = Modifier.weight(1f).padding(4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Null rpm becomes 0 before the conversion to Float that the gauge expects.
                    TachometerGauge(
                        rpm = (vehicleData.rpm ?: 0).toFloat(),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Small Gauges
            Spacer(modifier = Modifier.height(16.dp))

            // The small gauges use weight 0.8f against the large row's 1.2f, which gives them 40%
            // of the shared height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.8f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Fuel Gauge
                Box(
                    modifier = Modifier.weight(1f).padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // fuelLevel is already a Float, so only the null fallback is needed.
                    FuelGauge(
                        fuelLevel = vehicleData.fuelLevel ?: 0f,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Temperature Gauge
                Box(
                    modifier = Modifier.weight(1f).padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Coolant temperature is an integer field, so it is defaulted to 0 and
                    // converted to Float.
                    TemperatureGauge(
                        temperature = (vehicleData.engineCoolantTemp ?: 0).toFloat(),
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Battery Gauge
                Box(
                    modifier = Modifier.weight(1f).padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A null battery voltage is drawn as 0f, the same reading the offline copy
                    // produces.
                    BatteryGauge(
                        voltage = vehicleData.batteryVoltage ?: 0f,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Error handling
            uiState.error?.let { error ->
                ErrorCard(
                    message = error,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    }
}

/**
 * Draws a colour legend, a read-only dropdown of devices and a label for the selected device's
 * role. The selection itself belongs to the caller: this composable only reports the clicked
 * deviceId through onDeviceSelected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehicleSelectorSection(
    devices: List<Device>,
    selectedDeviceId: String?,
    onDeviceSelected: (String) -> Unit
) {
    // remember keeps the menu's open flag across recompositions, but not across configuration
    // changes, so the menu starts closed again after rotation.
    val expanded = remember { mutableStateOf(false) }
    // find returns null when selectedDeviceId is null or matches no device in the list. In that
    // case the icon and the role label fall back to their green default.
    val selectedDevice = devices.find { it.deviceId == selectedDeviceId }
    // The fallback runs in order: the device's displayName, then the raw id, then the placeholder.
    // For example, id "abc" missing from devices shows "abc", and a null id shows "Wybierz
    // pojazd".
    val displayText = selectedDevice?.displayName ?: selectedDeviceId ?: "Wybierz pojazd"

    val selectorBgColor = Color(0xFF1E1E1E) // Ciemne tło selektora
    val selectorContentColor = Color.White // Czytelny białe

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Legenda kolorów
        Row(verticalAlignment = Alignment.CenterVertically) {
            // These legend colours are the same ones the leading icon and the role label choose by
            // role: green for own devices, orange for "guest" and blue for "operator".
            StatusDot(color = Color(0xFF22C55E), size = 6.dp)
            Text(" Twoje ", color = Color.Gray, fontSize = 10.sp)
            StatusDot(color = Color(0xFFF97316), size = 6.dp)
            Text(" Gość ", color = Color.Gray, fontSize = 10.sp)
            StatusDot(color = Color(0xFF3B82F6), size = 6.dp)
            Text(" Operator", color = Color.Gray, fontSize = 10.sp)
        }
        Spacer(modifier = Modifier.height(4.dp))

        // Selector dropdown
        ExposedDropdownMenuBox(
            expanded = expanded.value,
            onExpandedChange = { expanded.value = !expanded.value }
        ) {
            // The field is disabled and read-only, and onValueChange ignores edits, so its text
            // always comes from displayText. Opening and closing the menu is handled by
            // ExposedDropdownMenuBox's onExpandedChange toggle. The leading dot is green for any
            // role other than "operator" or "guest", including when nothing is selected.
            TextField(
                value = displayText,
                onValueChange = { },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .menuAnchor(),
                enabled = false,
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
                leadingIcon = {
                    StatusDot(
                        color = when (selectedDevice?.role) {
                            "operator" -> Color(0xFF3B82F6)
                            "guest" -> Color(0xFFF97316)
                            else -> Color(0xFF22C55E)
                        }
                    )
                },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                shape = MaterialTheme.shapes.small,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = selectorContentColor,
                    unfocusedTextColor = selectorContentColor,
                    focusedContainerColor = selectorBgColor,
                    unfocusedContainerColor = selectorBgColor,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    focusedTrailingIconColor = Color.Gray,
                    unfocusedTrailingIconColor = Color.Gray,
                    // The field is always disabled, so these are the colours it shows
                    disabledTextColor = selectorContentColor,
                    disabledContainerColor = selectorBgColor,
                    disabledIndicatorColor = Color.Transparent,
                    disabledTrailingIconColor = Color.Gray
                )
            )

            // Menu w kolorach selektora
            val dropdownTheme = MaterialTheme.colorScheme.copy(
                surface = selectorBgColor,
                onSurface = selectorContentColor
            )
            // The menu is wrapped in a copied colour scheme so its surface and content pick up the
            // selector's dark background and white text. Only these two slots differ from the
            // outer theme.
            MaterialTheme(colorScheme = dropdownTheme) {
                ExposedDropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false },
                    modifier = Modifier.background(selectorBgColor)
                ) {
                    // Each item hands its deviceId to the caller and closes the menu. The shown
                    // selection changes only if the caller later passes a new selectedDeviceId. An
                    // empty devices list opens a menu with no items.
                    devices.forEach { device ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = device.displayName,
                                    color = selectorContentColor
                                )
                            },
                            onClick = {
                                onDeviceSelected(device.deviceId)
                                expanded.value = false
                            }
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(4.dp))

        // Etykieta roli wybranego urządzenia
        val roleColor = when (selectedDevice?.role) {
            "master" -> Color(0xFF22C55E) // green
            "operator" -> Color(0xFF3B82F6) // blue
            "guest" -> Color(0xFFF97316) // orange
            else -> Color(0xFF22C55E) // default green
        }
        // Role strings are matched exactly and case-sensitively. "master", any unknown role and a
        // missing selection all produce the "Twoje urządzenie" text and green colour, so with no
        // selection the label reads as the user's own device.
        val roleText = when (selectedDevice?.role) {
            "master" -> "Dostęp: Twoje urządzenie"
            "operator" -> "Dostęp: Operator"
            "guest" -> "Dostęp: Gość"
            else -> "Dostęp: Twoje urządzenie"
        }
        // The role dot is drawn inline with a 6dp Canvas, the same way StatusDot does it, and its
        // colour comes from roleColor.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Canvas(modifier = Modifier.size(6.dp)) { drawCircle(color = roleColor) }
            Text(
                text = " $roleText",
                modifier = Modifier.padding(start = 4.dp),
                color = Color.Gray,
                fontSize = 10.sp
            )
        }
    }
}

// Kropka statusu w legendzie
@Composable
fun StatusDot(color: Color, size: Dp = 8.dp) {
    // drawCircle with no radius or centre fills the largest circle that fits the Canvas, centred
    // in it, so the dot's diameter equals size. With the default that is 8dp.
    Canvas(modifier = Modifier.size(size)) {
        drawCircle(color = color)
    }
}
