/*
 * Nine hint kinds: play, pause, seeks, random and auto on/off, error.
 */
package com.dallara.fgplayer

// ===== [UI] Типы подсказок =====
enum class HintType {
    PLAY,
    PAUSE,
    SEEK_BACK,
    SEEK_FORWARD,
    RANDOM_ON,
    RANDOM_OFF,
    AUTO_ON,
    AUTO_OFF,
    ERROR
}
