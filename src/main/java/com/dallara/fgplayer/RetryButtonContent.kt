/*
 * Draws the retry button's row contents, showing a spinner and a "searching for the TV" label
 * while pairingInProgress is true, and a retry label otherwise.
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
internal fun RowScope.RetryButtonContent(pairingInProgress: MutableState<Boolean>) {
    // Reading the flag during composition subscribes this content to it, so the content redraws as
    // soon as a reconnect sets or clears the flag.
    if (pairingInProgress.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        // The spacer appears only next to the spinner, which keeps a 10dp gap before the text;
        // when idle, the label stands alone.
        Spacer(modifier = Modifier.width(10.dp))
    }
    Text(if (pairingInProgress.value) "Ищем телевизор…" else "Подключиться снова")
}
