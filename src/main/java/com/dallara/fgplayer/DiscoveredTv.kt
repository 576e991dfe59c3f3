/*
 * Immutable record of a TV's id, display name, host and port.
 */
package com.dallara.fgplayer

data class DiscoveredTv(
    val tvId: String,
    val tvName: String,
    val host: String,
    val port: Int
)
