/*
 * Draws the TV's pairing card from three RemoteControlRuntime flows: the pairing code, the TV name
 * and the paired phone. The card redraws whenever any of these changes. It takes focus itself
 * after a short delay and acts on key-down only. OK, Enter and Back close it through onDismiss,
 * the arrows are swallowed, and every other key passes on. The line naming the phone appears only
 * while pairedRemoteDevice is non-null.
 */
package com.dallara.fgplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// ===== [UI] Окно с кодом для подключения телефона =====
@Composable
fun TvPairingDialog(onDismiss: () -> Unit) {
    // collectAsState() with no initial value starts from each StateFlow's current value and stays
    // subscribed while the dialog is in composition.
    val pairingCode by RemoteControlRuntime.pairingCode.collectAsState()
    val tvName by RemoteControlRuntime.tvName.collectAsState()
    val pairedRemoteDevice by RemoteControlRuntime.pairedRemoteDevice.collectAsState()
    // remember keeps one FocusRequester across recompositions, so the effect below requests focus
    // on the same requester the Column's modifier holds.
    val focusRequester = remember { FocusRequester() }

    // Focus comes after a short delay, once the card is placed; without it no key reaches the card.
    LaunchedEffect(Unit) {
        delay(120)
        // requestFocus throws if the requester is not yet attached to a node; runCatching turns
        // that into an unfocused card instead of a crash.
        runCatching { focusRequester.requestFocus() }
    }

    // The requester and focusable() make this Column the focus target, so onKeyEvent sees the
    // remote's keys. Padding comes after background and border, so those fill the whole 560 dp
    // card and only the content is inset.
    Column(
        modifier = Modifier
            .focusRequester(focusRequester)
            .width(560.dp)
            .background(Color(0xEE111827), RoundedCornerShape(28.dp))
            .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(28.dp))
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown is acted on, so one press dismisses once; the matching KeyUp falls
                // to the check above and returns false.
                when (event.key) {
                    Key.Back, Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                        // Returning true after onDismiss consumes the key, so the same Back or OK
                        // press does not travel on to handlers behind the card.
                        onDismiss()
                        true
                    }
                    // Стрелки не уводят фокус из окна на кнопки меню за ним
                    Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight -> true
                    else -> false
                }
            }
            .padding(horizontal = 36.dp, vertical = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Подключение телефона",
            color = Color.White,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(6.dp))

        Text(text = tvName, color = Color(0xFF9CA3AF), fontSize = 18.sp)

        Spacer(Modifier.height(24.dp))

        // The code is shown exactly as pairingCode holds it, with no formatting here; the wide
        // letter spacing separates its characters.
        Text(
            text = pairingCode,
            color = Color(0xFF87D1F3),
            fontSize = 72.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 14.sp
        )

        Spacer(Modifier.height(20.dp))

        // The name line and its 12 dp spacer appear together, so the hint below moves up whenever
        // no phone is paired.
        pairedRemoteDevice?.let {
            Text(text = "Подключён: ${it.deviceName}", color = Color.White, fontSize = 20.sp)
            Spacer(Modifier.height(12.dp))
        }

        Text(
            text = "Введите код в приложении на телефоне в той же сети Wi-Fi. ОК или Назад — закрыть",
            color = Color(0xFF9CA3AF),
            fontSize = 16.sp,
            lineHeight = 21.sp,
            textAlign = TextAlign.Center
        )
    }
}
