/*
 * Draws the episode description overlay as a full-size box with a top-to-bottom gradient that ends
 * fully transparent, with EpisodeDescriptionPanel pinned to the top center inside it. Every value
 * shown comes from the constructor. The panel scrolls with the ScrollState passed in, so any code
 * holding the same state can move the text.
 */
package com.dallara.fgplayer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class DescriptionPanelContent(
    private val episodeTitle: String,
    private val season: Int,
    private val episode: Int,
    private val episodeDescription: String,
    private val descriptionScrollState: ScrollState
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Верхнее затемнение поверх видео.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xCC05070B),
                            Color(0x9905070B),
                            Color(0x6605070B),
                            Color.Transparent
                        )
                    )
                )
        ) {
            // The 52.dp side padding and 36.dp top padding keep the panel off the screen edges. No
            // bottom padding is set, so the panel can extend toward the bottom.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 52.dp, top = 36.dp, end = 52.dp)
            ) {
                // The shared scroll state goes straight through, so scrolls made elsewhere through
                // that state show up in this panel.
                EpisodeDescriptionPanel(
                    title = episodeTitle,
                    season = season,
                    episode = episode,
                    description = episodeDescription,
                    scrollState = descriptionScrollState
                )
            }
        }
    }
}
