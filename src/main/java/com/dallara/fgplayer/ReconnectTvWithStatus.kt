/*
 * Reconnects the TV and reports progress and failure through two Compose states that the caller
 * passes in.
 */
package com.dallara.fgplayer

import androidx.compose.runtime.MutableState

internal class ReconnectTvWithStatus(
    private val pairingInProgress: MutableState<Boolean>,
    private val errorText: MutableState<String?>
) {
    suspend fun execute() {
        pairingInProgress.value = true
        errorText.value = null
        val result = RemoteControlRuntime.reconnectTv()
        // A failure with a null message shows the fixed fallback text, and a success leaves
        // errorText null.
        result.exceptionOrNull()?.let {
            errorText.value = it.message ?: "Не удалось подключиться"
        }
        pairingInProgress.value = false
    }
}
