/*
 * Lists the user's devices from DevicesViewModel.uiState under a header with a refresh button and
 * an error card. DevicesScreen reads the state and hands the devices, the view model and the state
 * to deviceItems, which builds the list entries. DeviceItem draws one card, whose look depends on
 * whether it is the selected device. The tests expect a failed refresh to show an error while the
 * list already loaded stays visible.
 */
package pl.torratia.ui.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import pl.torratia.R
import pl.torratia.data.model.Device
import pl.torratia.ui.components.ErrorCard
import pl.torratia.ui.theme.darkAccent
import pl.torratia.ui.theme.darkAccentGreen
import pl.torratia.ui.theme.darkBg
import pl.torratia.ui.theme.darkCard
import pl.torratia.ui.theme.darkCardActive
import pl.torratia.ui.theme.darkCardBorder
import pl.torratia.ui.theme.darkTextPrimary
import pl.torratia.ui.theme.darkTextSecond

@Composable
fun DevicesScreen(viewModel: DevicesViewModel = hiltViewModel()) {
    // Kept as a State object instead of being unwrapped with by, because deviceItems is passed the
    // State itself; reads here go through .value.
    val uiState = viewModel.uiState.collectAsState()

    Column(Modifier.fillMaxSize().background(darkBg).padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.nav_devices),
                color = darkTextPrimary,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            IconButton(onClick = viewModel::refresh) {
                Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.refresh), tint = darkTextSecond)
            }
        }
        // The error sits above the list instead of replacing it, so devices already loaded stay
        // visible when a refresh fails.
        ErrorCard(message = uiState.value.error, modifier = Modifier.padding(vertical = 8.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            deviceItems(uiState.value.devices, viewModel, uiState)
        }
    }
}

/** One device: role dot, name, online state and, when selected, a check mark. */
@Composable
fun DeviceItem(device: Device, isSelected: Boolean, onClick: () -> Unit) {
    // Selection changes only the colours and the trailing icon. Clip comes before background and
    // border so both follow the rounded shape. Clickable comes before padding, so the padded area
    // is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (isSelected) darkCardActive else darkCard)
            .border(1.dp, if (isSelected) darkAccent else darkCardBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot's colour is built directly from device.roleDotColor, so that field must hold a
        // value Color() accepts.
        Box(Modifier.size(11.dp).clip(CircleShape).background(Color(device.roleDotColor)))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the space left between the dot and the check mark,
        // which pushes the mark to the row's end.
        Column(Modifier.weight(1f)) {
            Text(device.displayName, color = darkTextPrimary, fontWeight = FontWeight.SemiBold)
            Text(
                text = if (device.isOnline) "Online" else "Offline",
                color = if (device.isOnline) darkAccentGreen else darkTextSecond
            )
        }
        if (isSelected) {
            // The tests find the selected card by this content description (selectDevice and
            // selected()), so changing the text breaks them.
            Icon(Icons.Default.CheckCircle, contentDescription = "Wybrane", tint = darkAccent)
        }
    }
}
