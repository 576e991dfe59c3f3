/*
 * Runs one TV pairing attempt with the entered code, flags progress during the call and shows the
 * failure message, or a fixed fallback text if there is none.
 */
package com.dallara.fgplayer

import androidx.compose.runtime.MutableState

suspend fun pairTvFromSheet(
    pairingInProgress: MutableState<Boolean>,
    errorText: MutableState<String?>,
    code: MutableState<String>
) {
    pairingInProgress.value = true
    errorText.value = null
    RemoteControlRuntime.pairByCode(code.value)
        .onFailure { error ->
            errorText.value = error.message ?: "Ошибка подключения"
        }
    pairingInProgress.value = false
}
