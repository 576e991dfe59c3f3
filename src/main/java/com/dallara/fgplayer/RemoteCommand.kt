package com.dallara.fgplayer

// ===== [LINK] Команды телефона и состояние плеера ТВ =====
sealed class RemoteCommand {
    /**
     * Season and episode are required on the wire. The resume fields read as 0 when absent.
     */
    data class OpenEpisode(
        val season: Int,
        val episode: Int,
        val resumePositionMs: Long,
        val resumeDurationMs: Long,
        val resumeUpdatedAt: Long
    ) : RemoteCommand()

    /**
     * Each key object is sent as its own name in the "command" field.
     */
    data object Up : RemoteCommand()
    data object Down : RemoteCommand()
    data object Left : RemoteCommand()
    data object Right : RemoteCommand()
    data object Select : RemoteCommand()
    data object Back : RemoteCommand()
}

/**
 * What the TV's player shows, published to the paired phone.
 */
data class RemotePlayerState(
    val active: Boolean,
    val season: Int,
    val episode: Int,
    val positionMs: Long,
    val durationMs: Long,
    val isPlaying: Boolean,
    val loading: Boolean,
    val loadError: Boolean,
    val updatedAt: Long
)

/**
 * The phone paired with this TV.
 */
data class PairedRemoteDevice(
    val deviceId: String,
    val deviceName: String
)
