package com.dallara.fgplayer

// ===== [UI] Режимы отображения списка эпизодов =====
enum class EpisodeViewMode {
    /**
     * Row and grid layouts of the episode list.
     */
    ROW,
    GRID
}
