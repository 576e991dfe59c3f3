/*
 * Passes to onSelect the season held in selectedSeason at the moment of invocation, together with
 * the fixed e.
 */
package com.dallara.fgplayer

import androidx.compose.runtime.MutableIntState

internal class SelectEpisodeAction(
    private val onSelect: (Int, Int) -> Unit,
    private val e: Int,
    private val selectedSeason: MutableIntState,
) : () -> Unit {
    override operator fun invoke() {
        onSelect(getSelectedSeason(selectedSeason), e)
    }
}
