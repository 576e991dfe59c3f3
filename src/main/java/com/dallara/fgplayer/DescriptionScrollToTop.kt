/*
 * Jumps the description scroll straight back to the top with no animation.
 */
package com.dallara.fgplayer

import androidx.compose.foundation.ScrollState

class DescriptionScrollToTop(
    private val descriptionScrollState: ScrollState
) {
    suspend operator fun invoke() {
        descriptionScrollState.scrollTo(0)
    }
}
