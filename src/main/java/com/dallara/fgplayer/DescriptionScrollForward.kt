/*
 * Animates the description scroll down by 220 pixels and never goes past maxValue.
 */
package com.dallara.fgplayer

import androidx.compose.foundation.ScrollState

class DescriptionScrollForward(
    private val descriptionScrollState: ScrollState
) {
    suspend operator fun invoke() {
        // For example, a value of 900 with a maxValue of 1000 targets 1000 instead of 1120.
        descriptionScrollState.animateScrollTo(
            (descriptionScrollState.value + 220).coerceAtMost(
                descriptionScrollState.maxValue
            )
        )
    }
}
