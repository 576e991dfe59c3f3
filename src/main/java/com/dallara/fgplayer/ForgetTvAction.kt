/*
 * Suspending action that asks RemoteControlRuntime to forget the TV.
 */
package com.dallara.fgplayer

internal class ForgetTvAction {
    suspend fun execute() {
        RemoteControlRuntime.forgetTv()
    }
}
