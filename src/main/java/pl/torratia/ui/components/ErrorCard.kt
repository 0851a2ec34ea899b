/*
 * Turns raw error text into short Polish messages and shows them in an animated error card.
 * friendlyErrorMessage matches keywords in the error text and returns a fixed user-facing message,
 * or passes short plain text through. ErrorCard calls it for its text and appears only while a
 * non-blank message is supplied. The private colours are shared by the card's background, border,
 * icon and text.
 */
package pl.torratia.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The red is used for the icon tint and, at half alpha, for the card border.
 */
private val ErrorRed    = Color(0xFFEF4444)
private val ErrorBg     = Color(0xFF2A1010)
private val ErrorText   = Color(0xFFFFCDD2)

// Maps raw error text to a short user-facing message; short plain messages are shown as they are.
fun friendlyErrorMessage(raw: String?): String {
    // Null, empty and whitespace-only input all get the generic unknown-error message.
    if (raw.isNullOrBlank()) return "Wystąpił nieznany błąd."
    // The text is lowercased once so that every keyword check below ignores case.
    val lower = raw.lowercase()
    // The first matching branch wins, so order matters: "HTTP 403 network error" hits the network
    // branch before the 403 check is reached.
    return when {
        lower.contains("nieprawidłow") || lower.contains("incorrect_password") ||
        lower.contains("invalid_username") || lower.contains("invalid_email") ||
        lower.contains("bad credential") || lower.contains("wrong password") ||
        lower.contains("wprowadź nazw") ->
            "Nieprawidłowa nazwa użytkownika lub hasło."

        lower.contains("expired") || lower.contains("jwt_auth_invalid_token") ->
            "Sesja wygasła. Zaloguj się ponownie."

        lower.contains("timeout") || lower.contains("timed out") || lower.contains("sockettimeout") ->
            "Przekroczono czas połączenia. Sprawdź internet."

        lower.contains("unable to resolve") || lower.contains("no address") ||
        lower.contains("unknownhost") || lower.contains("network") || lower.contains("failed to connect") ->
            "Brak połączenia z serwerem. Sprawdź internet."

        // Status codes are matched as plain substrings, so any digit run containing "403" counts.
        lower.contains("403") -> "Brak dostępu. Sprawdź dane logowania."

        lower.contains("401") -> "Wymagane zalogowanie."

        lower.contains("404") -> "Nie znaleziono zasobu na serwerze."

        lower.contains("500") || lower.contains("server error") ->
            "Błąd serwera. Spróbuj ponownie za chwilę."

        lower.contains("pairing") || lower.contains("parowanie") ->
            "Błąd parowania. Odśwież kod QR i spróbuj ponownie."

        // Uses the original text, not the lowercased one, so the "at " check is case-sensitive;
        // the text passes through only if it is at most 80 characters with no "{" and no "at ".
        raw.length <= 80 && !raw.contains("{") && !raw.contains("at ") -> raw

        else -> "Nie udało się połączyć z serwerem. Spróbuj ponownie."
    }
}

@Composable
fun ErrorCard(message: String?, modifier: Modifier = Modifier) {
    // The card shows only for non-blank text, fading and expanding in over 200 ms and collapsing
    // out over 150 ms.
    AnimatedVisibility(
        visible = !message.isNullOrBlank(),
        enter   = fadeIn(tween(200)) + expandVertically(tween(200)),
        exit    = fadeOut(tween(150)) + shrinkVertically(tween(150))
    ) {
        // The caller's modifier comes first, and the background and border share the same 10 dp
        // rounded shape so their corners line up.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .background(ErrorBg, RoundedCornerShape(10.dp))
                .border(1.dp, ErrorRed.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                Icons.Default.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint     = ErrorRed
            )
            Spacer(Modifier.width(10.dp))
            // Even if the caller passes raw error text, the card shows the mapped message.
            Text(
                text       = friendlyErrorMessage(message),
                color      = ErrorText,
                fontSize   = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp
            )
        }
    }
}
