/*
 * Draws the connect button's row contents, showing a small white spinner and a "connecting" label
 * while pairingInProgress is true, and a plain connect label otherwise.
 */
package com.dallara.fgplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.PairingButtonContent(pairingInProgress: MutableState<Boolean>) {
    // Reading the state's value here makes Compose redraw this content whenever the flag flips, so
    // the spinner and the label change together.
    if (pairingInProgress.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        // The 10dp gap is added only with the spinner, so the idle label has no leading space.
        Spacer(modifier = Modifier.width(10.dp))
    }
    Text(if (pairingInProgress.value) "Подключаемся…" else "Подключиться")
}
