/*
 * Suspending action that asks RemoteControlRuntime to reconnect the TV.
 */
package com.dallara.fgplayer

internal class ReconnectAfterPermissionAction {
    suspend fun execute() {
        RemoteControlRuntime.reconnectTv()
    }
}
