/*
 * On invocation, stores the fixed s into the shared selectedSeason state through
 * setSelectedSeason.
 */
package com.dallara.fgplayer

import androidx.compose.runtime.MutableIntState

internal class SelectSeasonAction(
    private val s: Int,
    private val selectedSeason: MutableIntState,
) : () -> Unit {
    override operator fun invoke() {
        setSelectedSeason(selectedSeason, s)
    }
}
