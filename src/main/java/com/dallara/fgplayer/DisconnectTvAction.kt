/*
 * Suspending action that hands the TV disconnect to RemoteControlRuntime.
 */
package com.dallara.fgplayer

internal class DisconnectTvAction {
    suspend fun execute() {
        RemoteControlRuntime.disconnectTv()
    }
}
