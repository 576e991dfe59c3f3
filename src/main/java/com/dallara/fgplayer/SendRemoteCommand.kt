/*
 * Sends one RemoteCommand. Before the send it raises the shared in-progress flag and clears any
 * earlier error, and it lowers the flag once the send returns.
 */
package com.dallara.fgplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SendRemoteCommand(
    private val command: RemoteCommand,
    private val remoteCommandInProgress: MutableState<Boolean>,
    private val remoteCommandError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        setRemoteCommandInProgress(remoteCommandInProgress, true)
        setRemoteCommandError(remoteCommandError, null)
        // A failed Result stores its message as the error, or a fixed fallback text when the
        // message is null.
        RemoteControlRuntime.sendCommand(command).exceptionOrNull()?.let { error ->
            setRemoteCommandError(remoteCommandError, error.message ?: "Команда не отправлена")
        }
        setRemoteCommandInProgress(remoteCommandInProgress, false)
    }
}
