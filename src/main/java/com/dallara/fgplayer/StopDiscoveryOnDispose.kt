/*
 * Compose disposal result that stops RemoteControlRuntime discovery when its effect is disposed.
 */
package com.dallara.fgplayer

import androidx.compose.runtime.DisposableEffectResult

class StopDiscoveryOnDispose : DisposableEffectResult {
    override fun dispose() {
        RemoteControlRuntime.stopDiscovery()
    }
}
