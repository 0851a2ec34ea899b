/*
 * Shows a map web page inside a WebView, passing the JWT token and the selected device id as URL
 * query parameters, and covers it with a loading overlay until the first page finishes loading.
 * The view model supplies three flows: the token, the selected id and the selected device. After
 * the page is up, a script is pushed into it that adds a coloured marker with a popup for the
 * selected device. The WebView is shared through remembered state, so the effect can reach it.
 * Changes to the token or id rebuild the URL, and the update block reloads the page when that URL
 * changes.
 */
package pl.torratia.ui.map

import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import pl.torratia.data.model.Device
import pl.torratia.ui.theme.darkAccent
import pl.torratia.ui.theme.darkBg
import pl.torratia.ui.theme.darkTextSecond

/**
 * Base address that already carries one query parameter, so the token and device id are appended
 * with '&'.
 */
private const val MAP_BASE_URL = "https://maps.example/?evotech_map=1"

@Composable
fun MapScreen(viewModel: MapViewModel = hiltViewModel()) {
    val token        by viewModel.jwtToken.collectAsState()
    val selectedId   by viewModel.selectedDeviceId.collectAsState()
    val selectedDev  by viewModel.selectedDevice.collectAsState()
    // Turns false only in onPageFinished. It both hides the overlay and, as an effect key,
    // restarts marker injection.
    var isLoading    by remember { mutableStateOf(true) }
    var webViewRef   by remember { mutableStateOf<WebView?>(null) }

    Box(
        Modifier.fillMaxSize().background(darkBg),
        contentAlignment = Alignment.TopStart
    ) {
        // Without a token no WebView is created, so isLoading never turns false and only the
        // overlay is shown.
        if (token != null) {
            // Removes every "shared_" occurrence from the id. For example, "shared_42" becomes
            // "42" in the URL.
            val deviceId = selectedId?.replace("shared_", "")
            // A null or empty id drops the device_id parameter, leaving only the token.
            val mapUrl = if (!deviceId.isNullOrEmpty())
                "${MAP_BASE_URL}&token=${token}&device_id=${deviceId}"
            else
                "${MAP_BASE_URL}&token=${token}"

            // The factory runs once per view. After that, only the update block sees new URLs,
            // reloading whenever the WebView's current url differs from mapUrl.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.apply {
                            javaScriptEnabled                = true
                            domStorageEnabled                = true
                            loadWithOverviewMode             = true
                            useWideViewPort                  = true
                            // Zoom is off at the WebView level, so gestures reach the page's own
                            // map handling.
                            setSupportZoom(false)
                            builtInZoomControls              = false
                            mixedContentMode                 = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            cacheMode                        = WebSettings.LOAD_DEFAULT
                            databaseEnabled                  = true
                        }
                        // Publishing the WebView into state recomposes the screen and restarts the
                        // LaunchedEffect below, which needs this reference.
                        webViewRef = this
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                isLoading = false
                            }
                        }
                        webChromeClient = object : WebChromeClient() {}

                        // Cookies, including third-party ones for this WebView, are accepted
                        // before the first load.
                        CookieManager.getInstance().setAcceptCookie(true)
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        loadUrl(mapUrl)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { wv ->
                    if (wv.url != mapUrl && mapUrl.isNotEmpty()) {
                        wv.loadUrl(mapUrl)
                    }
                }
            )

            // Inject a native marker for the selected device
            LaunchedEffect(isLoading, selectedDev, webViewRef) {
                // The state values are copied to locals so the null checks smart-cast them for the
                // rest of the block.
                val wv = webViewRef
                val dev = selectedDev
                if (wv != null && dev != null &&
                    dev.lat != null && dev.lng != null) {

                    val lat    = dev.lat
                    val lng    = dev.lng
                    val devId  = dev.deviceId
                    // Text for the popup's HTML, inside a single-quoted JS string (htmlEncode also encodes ')
                    fun popupText(text: String) = TextUtils.htmlEncode(text).replace("\\", "\\\\")
                    val devName = popupText(dev.deviceName ?: dev.deviceId)
                    val status = popupText(dev.connectionStatus ?: "unknown")
                    // Green unless the role is exactly "guest" or "operator", which get orange. A
                    // null role is therefore green.
                    val color  = if (dev.role != "guest" && dev.role != "operator") "#22c55e" else "#f97316"

                    // The script polls every 200 ms, up to 50 tries, for global maplibregl and map
                    // objects. It replaces any earlier marker stored on window under the same id.
                    // It flies to zoom 15 only when the id differs from window.nativeMapLastId, so
                    // reruns for the same device don't move the view again.
                    val js = """
                        (function() {
                            var _lat = $lat;
                            var _lng = $lng;
                            var _id  = '$devId';
                            var _name = '$devName';
                            var _status = '$status';
                            var _color = '$color';
                            var _markerId = 'native-marker-' + _id;
                            var _attempts = 0;
                            var _maxAttempts = 50; // 50 * 200ms = 10 sekund max

                            function tryInject() {
                                _attempts++;
                                if (_attempts > _maxAttempts) {
                                    clearInterval(_timer);
                                    return;
                                }

                                // Czekaj na maplibregl i map
                                if (typeof maplibregl === 'undefined' || typeof map === 'undefined') {
                                    return; // spróbuj ponownie za 200ms
                                }

                                // Ignorujemy map.loaded() - wstawiamy marker "na siłę" nawet jak mapa wisi
                                // if (!map.loaded()) { return; }

                                clearInterval(_timer);

                                try {
                                    // Usuń stary marker jeśli istnieje
                                    if (window[_markerId]) {
                                        window[_markerId].remove();
                                        window[_markerId] = null;
                                    }

                                    var el = document.createElement('div');
                                    el.style.width = '30px';
                                    el.style.height = '30px';
                                    el.style.backgroundColor = _color;
                                    el.style.borderRadius = '50%';
                                    el.style.border = '3px solid white';
                                    el.style.boxShadow = '0 0 10px rgba(0,0,0,0.5)';
                                    el.style.cursor = 'pointer';

                                    var marker = new maplibregl.Marker({ element: el })
                                        .setLngLat([_lng, _lat])
                                        .addTo(map);

                                    var popup = new maplibregl.Popup({ offset: 25 })
                                        .setHTML('<b>' + _name + '</b><br>Status: ' + _status);
                                    marker.setPopup(popup);

                                    window[_markerId] = marker;

                                    if (!window.nativeMapLastId || window.nativeMapLastId !== _id) {
                                        map.flyTo({ center: [_lng, _lat], zoom: 15 });
                                        window.nativeMapLastId = _id;
                                    }
                                } catch(e) { }
                            }

                            var _timer = setInterval(tryInject, 200);
                            tryInject(); // pierwsza próba natychmiast
                        })();
                    """.trimIndent()

                    // The result is ignored (null callback). Each rerun of the effect injects a
                    // fresh script.
                    wv.evaluateJavascript(js, null)
                }
            }
        }

        // Declared after the WebView inside the Box, so it is drawn on top and covers the map
        // until loading ends.
        if (isLoading) {
            Box(Modifier.fillMaxSize().background(darkBg), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = darkAccent)
                    Spacer(Modifier.height(12.dp))
                    Text("Ładowanie mapy...", color = darkTextSecond)
                }
            }
        }
    }
}
