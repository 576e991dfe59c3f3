/*
 * Disconnects the TV through RemoteControlRuntime, then clears the shared command error, lowers
 * the in-progress flag and switches the screen state back to MENU, in that order, writing each
 * MutableState through its setter.
 */
package com.dallara.fgplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DisconnectTvAndReset(
    private val remoteCommandError: MutableState<String?>,
    private val remoteCommandInProgress: MutableState<Boolean>,
    private val screen: MutableState<MobileScreen>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        RemoteControlRuntime.disconnectTv()
        setRemoteCommandError(remoteCommandError, null)
        setRemoteCommandInProgress(remoteCommandInProgress, false)
        setScreen(screen, MobileScreen.MENU)
    }
}
