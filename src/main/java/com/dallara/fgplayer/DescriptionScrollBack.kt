/*
 * Animates the description scroll up by 220 pixels and stops at the top.
 */
package com.dallara.fgplayer

import androidx.compose.foundation.ScrollState

class DescriptionScrollBack(
    private val descriptionScrollState: ScrollState
) {
    suspend operator fun invoke() {
        // For example, a value of 150 gives -70, which is clamped to 0.
        descriptionScrollState.animateScrollTo(
            (descriptionScrollState.value - 220).coerceAtLeast(0)
        )
    }
}
