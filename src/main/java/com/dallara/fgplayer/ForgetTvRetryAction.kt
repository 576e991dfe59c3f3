/*
 * Retry-path action that makes the same forgetTv call as ForgetTvAction.
 */
package com.dallara.fgplayer

internal class ForgetTvRetryAction {
    suspend fun execute() {
        RemoteControlRuntime.forgetTv()
    }
}
