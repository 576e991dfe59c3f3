/*
 * Composables for a player overlay: a skip button, error-card and control-bar pills, a progress
 * bar, a two-row season and episode picker, a next-episode countdown card and a scrollable
 * description card. None of them keeps cursor or playback state. The caller passes which item is
 * selected, which catalog row is active, the position and the countdown, and each piece turns
 * those values into fill, border width and an animated scale. Only SkipOverlayButton and
 * NextEpisodeCompactCard take a click handler, so moving the season, episode and row in the
 * catalog panel is left entirely to the caller.
 */
package com.dallara.fgplayer

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage

// Display pieces of the player screen. The screen drives them with its own key handling, so they
// highlight by a `selected` flag instead of Compose focus.

// Кнопка «Пропустить заставку» / «Следующая серия» в правом верхнем углу.
@Composable
fun SkipOverlayButton(icon: ImageVector, text: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the press indication is cut to the rounded pill instead
    // of spilling into a rectangle.
    val shape = RoundedCornerShape(30.dp)
    Row(
        modifier = Modifier
            .clip(shape)
            .background(Color(0xDD101827), shape)
            .border(2.dp, Color(0xFF87D1F3), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the text beside it already names the action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color(0xFF87D1F3))
        Spacer(Modifier.width(10.dp))
        Text(text, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Medium)
    }
}

// Кнопка действия на карточке ошибки загрузки.
@Composable
fun ErrorActionPill(icon: ImageVector, text: String, selected: Boolean) {
    val shape = RoundedCornerShape(24.dp)
    // Modifier.scale only changes drawing, not layout, so a selected pill grows by 8% without
    // pushing its neighbours and may overlap them slightly.
    val scale by animateFloatAsState(if (selected) 1.08f else 1f, label = "errorPillScale")
    // Text and icon colours invert with the fill: dark on the accent fill when selected, white on
    // the dark fill otherwise.
    val content = if (selected) Color(0xFF101827) else Color.White
    Row(
        modifier = Modifier
            .scale(scale)
            .background(if (selected) Color(0xFF87D1F3) else Color(0xCC101827), shape)
            .border(1.dp, if (selected) Color(0xFF87D1F3) else Color(0x33FFFFFF), shape)
            .padding(horizontal = 22.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = content)
        Spacer(Modifier.width(8.dp))
        Text(text, color = content, fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }
}

// Кнопка панели управления: иконка и подпись; active — включённый переключатель (точка под подписью).
@Composable
fun ControlPill(icon: ImageVector, text: String, selected: Boolean, active: Boolean = false) {
    val shape = RoundedCornerShape(22.dp)
    // The fixed 96.dp width below keeps every pill in a bar the same size whatever its label, and
    // maxLines = 1 clips long labels rather than letting a pill grow taller.
    val scale by animateFloatAsState(if (selected) 1.1f else 1f, label = "controlPillScale")
    val content = if (selected) Color(0xFF101827) else Color.White
    Column(
        modifier = Modifier
            .scale(scale)
            .width(96.dp)
            .background(if (selected) Color(0xFF87D1F3) else Color(0x22FFFFFF), shape)
            .border(1.dp, if (selected) Color(0xFF87D1F3) else Color(0x33FFFFFF), shape)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            // A toggle that is on is tinted with the accent, unless the pill is selected.
            tint = if (active && !selected) Color(0xFF87D1F3) else content
        )
        Spacer(Modifier.height(4.dp))
        Text(text, color = content, fontSize = 14.sp, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        // The dot always takes 6.dp and is only made transparent when the toggle is off, so pills
        // with and without a toggle keep the same height and stay aligned.
        Box(
            Modifier
                .size(6.dp)
                .background(
                    when {
                        // The inactive check comes first, so an off toggle shows no dot whether or
                        // not it is selected; an on toggle gets a dark dot on the accent fill, or
                        // an accent dot otherwise.
                        !active -> Color.Transparent
                        selected -> Color(0xFF101827)
                        else -> Color(0xFF87D1F3)
                    },
                    CircleShape
                )
        )
    }
}

// Полоса прогресса: прошедшее время, полоса, длительность.
@Composable
fun ProgressBar(positionMs: Long, durationMs: Long, selected: Boolean) {
    // Example: position 30 000 ms of 120 000 gives 0.25, a quarter-filled bar; position 130 000 of
    // 120 000 clamps to 1, and a negative position clamps to 0.
    val shape = RoundedCornerShape(22.dp)
    // durationMs is 1 until the real duration is known, so the fraction is clamped.
    val fraction = (positionMs.toFloat() / durationMs.coerceAtLeast(1L).toFloat()).coerceIn(0f, 1f)
    // Selection doubles the track thickness and widens the border, so the bar reads as selected
    // without changing colour alone.
    val barHeight = if (selected) 12.dp else 6.dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xCC101827), shape)
            .border(if (selected) 2.dp else 1.dp, if (selected) Color(0xFF87D1F3) else Color(0x33FFFFFF), shape)
            .padding(horizontal = 22.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(formatTime(positionMs), color = Color.White, fontSize = 18.sp)
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the track whatever width the two time labels leave, so longer time
        // strings make the track shorter; the clip also rounds the ends of the inner fill.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(barHeight)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0x33FFFFFF))
        ) {
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction)
                    .background(if (selected) Color(0xFF87D1F3) else Color.White)
            )
        }
        Spacer(Modifier.width(16.dp))
        Text(formatTime(durationMs), color = Color(0xFF9CA3AF), fontSize = 18.sp)
    }
}

// Нижняя панель выбора серии: ряд 0 — сезоны, ряд 1 — серии выбранного сезона.
@Composable
fun PlayerCatalogPanel(
    imageLoader: ImageLoader,
    season: Int,
    episode: Int,
    row: Int,
    maxSeason: Int,
    episodes: Map<Int, Int>,
    getEpisodeProgress: (Int, Int) -> Float,
    epTitle: (Int, Int) -> String
) {
    val shape = RoundedCornerShape(28.dp)
    // maxSeason below 1 is raised to 1 so the chip range is never empty and coerceIn(0,
    // seasonCount - 1) has valid bounds; with maxSeason 0 the upper bound would be -1 and coerceIn
    // would throw.
    val seasonCount = maxSeason.coerceAtLeast(1)
    // Same fallback as the key handlers: a season missing from the map has one episode.
    val episodeCount = (episodes[season] ?: 1).coerceAtLeast(1)
    // Both list states are remembered, so the rows keep their scroll while the panel stays
    // composed and start again at the beginning when it is composed anew.
    val seasonListState = rememberLazyListState()
    val episodeListState = rememberLazyListState()

    // Each row follows its cursor; the previous item stays partly visible to the left.
    val leadPx = with(LocalDensity.current) { 80.dp.roundToPx() }
    // The season effect restarts only when the season changes. The episode effect is keyed on both
    // values, so switching season scrolls the episode row again even if the episode number stays
    // the same. A restart cancels the running scroll, so fast key presses end on the latest
    // target. Example: season 3 gives index 2 and scrolls it 80.dp in from the left edge; season 1
    // gives index 0 with offset 0, keeping the row at its start.
    LaunchedEffect(season) {
        // A cursor past the end is pulled back onto the last item, e.g. season 7 with maxSeason 5
        // scrolls to index 4.
        val index = (season - 1).coerceIn(0, seasonCount - 1)
        seasonListState.animateScrollToItem(index, if (index > 0) -leadPx else 0)
    }
    LaunchedEffect(season, episode) {
        val index = (episode - 1).coerceIn(0, episodeCount - 1)
        episodeListState.animateScrollToItem(index, if (index > 0) -leadPx else 0)
    }

    // The first padding sits outside the background and border, leaving a margin around the card;
    // the last padding is the inner spacing. Swapping them would draw the card edge to edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 36.dp, vertical = 24.dp)
            .background(Color(0xEE111827), shape)
            .border(1.dp, Color(0x33FFFFFF), shape)
            .padding(vertical = 18.dp)
    ) {
        // Ряд сезонов
        Column(Modifier.alpha(if (row == 0) 1f else 0.55f)) {
            // The row that is not active is dimmed to 0.55 alpha, and its heading loses the accent
            // and bold weight, so the active row stands out.
            Text(
                "Сезоны",
                modifier = Modifier.padding(horizontal = 26.dp),
                color = if (row == 0) Color(0xFF87D1F3) else Color(0xFF9CA3AF),
                fontSize = 20.sp,
                fontWeight = if (row == 0) FontWeight.Bold else FontWeight.Normal
            )
            Spacer(Modifier.height(8.dp))
            LazyRow(
                state = seasonListState,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(horizontal = 26.dp, vertical = 6.dp)
            ) {
                // Items are keyed by season number, so each chip keeps its own scale animation
                // across recompositions.
                items((1..seasonCount).toList(), key = { it }) { s ->
                    // The cursor in the active row is filled with the accent, in the other row
                    // only outlined.
                    val marked = s == season
                    // marked means this is the chosen season, filled means it is also in the
                    // active row. Example: season 2 with row 1 gives an accent outline and bold
                    // white text on the dark fill; with row 0 it gets the accent fill, dark text
                    // and 1.08 scale.
                    val filled = marked && row == 0
                    val chipShape = RoundedCornerShape(18.dp)
                    val chipScale by animateFloatAsState(if (filled) 1.08f else 1f, label = "seasonChipScale")
                    Box(
                        modifier = Modifier
                            .scale(chipScale)
                            .background(if (filled) Color(0xFF87D1F3) else Color(0xCC101827), chipShape)
                            .border(
                                if (marked) 2.dp else 1.dp,
                                if (marked) Color(0xFF87D1F3) else Color(0x33FFFFFF),
                                chipShape
                            )
                            .padding(horizontal = 18.dp, vertical = 9.dp)
                    ) {
                        Text(
                            "Сезон $s",
                            color = if (filled) Color(0xFF101827) else Color.White,
                            fontSize = 17.sp,
                            fontWeight = if (marked) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // Ряд серий
        Column(Modifier.alpha(if (row == 1) 1f else 0.55f)) {
            Text(
                "Серии сезона $season",
                modifier = Modifier.padding(horizontal = 26.dp),
                color = if (row == 1) Color(0xFF87D1F3) else Color(0xFF9CA3AF),
                fontSize = 20.sp,
                fontWeight = if (row == 1) FontWeight.Bold else FontWeight.Normal
            )
            Spacer(Modifier.height(8.dp))
            LazyRow(
                state = episodeListState,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                contentPadding = PaddingValues(horizontal = 26.dp, vertical = 10.dp)
            ) {
                // The count comes from the same map fallback as above, so a season missing from
                // the map shows exactly one card.
                items((1..episodeCount).toList(), key = { it }) { e ->
                    val marked = e == episode
                    // The border has three levels: 3.dp for the cursor in the active row, 2.dp for
                    // the chosen episode while the season row is active, and 1.dp for the rest;
                    // any chosen episode gets the accent colour.
                    val highlighted = marked && row == 1
                    val cardShape = RoundedCornerShape(18.dp)
                    val cardScale by animateFloatAsState(if (highlighted) 1.06f else 1f, label = "episodeCardScale")
                    // The clip before the background and border cuts the cover image to the card's
                    // rounded corners.
                    Column(
                        modifier = Modifier
                            .scale(cardScale)
                            .width(200.dp)
                            .clip(cardShape)
                            .background(Color(0xCC101827), cardShape)
                            .border(
                                if (highlighted) 3.dp else if (marked) 2.dp else 1.dp,
                                if (marked) Color(0xFF87D1F3) else Color(0x33FFFFFF),
                                cardShape
                            )
                    ) {
                        // The cover model is built from the season and episode numbers; the dark
                        // background shows while the image loads or when it does not load.
                        AsyncImage(
                            model = "https://media.example/static/covers/episodes/$season-$e.jpg",
                            contentDescription = null,
                            imageLoader = imageLoader,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(112.dp)
                                .background(Color(0xFF1F2937)),
                            contentScale = ContentScale.Crop
                        )
                        // Тонкая полоса просмотра под обложкой.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(4.dp)
                                .background(Color(0x33FFFFFF))
                        ) {
                            // The caller's progress is clamped to 0..1, so a bad value can neither
                            // overflow the track nor give a negative width; the callback runs for
                            // each composed card on every recomposition.
                            Box(
                                Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(getEpisodeProgress(season, e).coerceIn(0f, 1f))
                                    .background(Color(0xFF87D1F3))
                            )
                        }
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                            // The chosen episode's number keeps the accent even when the season
                            // row is active, so the cursor is still visible there.
                            Text(
                                "Серия $e",
                                color = if (marked) Color(0xFF87D1F3) else Color(0xFF9CA3AF),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(2.dp))
                            // The card is a fixed 200.dp wide, so the title is cut to one line
                            // with an ellipsis.
                            Text(
                                epTitle(season, e),
                                color = Color.White,
                                fontSize = 16.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // The hint text is the same whichever row is active.
        Text(
            "←/→ выбор · ↓ серии · OK — смотреть · ↑ назад",
            modifier = Modifier.padding(horizontal = 26.dp),
            color = Color(0xFF9CA3AF),
            fontSize = 16.sp
        )
    }
}

// Карточка автоперехода к следующей серии с обратным отсчётом.
@Composable
fun NextEpisodeCompactCard(
    imageLoader: ImageLoader,
    season: Int,
    episode: Int,
    title: String,
    countdown: Int,
    total: Int,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // total is raised to at least 1 to avoid dividing by zero, and the ratio is clamped. Example:
    // countdown 7 of total 10 gives 0.7; each drop of one second animates smoothly down to 0.6;
    // total 0 with countdown 3 gives 3, which is clamped to a full bar.
    val shape = RoundedCornerShape(24.dp)
    val fraction by animateFloatAsState(
        (countdown.toFloat() / total.coerceAtLeast(1).toFloat()).coerceIn(0f, 1f),
        label = "nextEpisodeCountdown"
    )
    // The caller's modifier comes first, so the caller sets the card's size and placement; the
    // cover then fills the row's height at a fixed 150.dp width.
    Row(
        modifier = modifier
            .clip(shape)
            .background(Color(0xEE111827), shape)
            .border(2.dp, Color(0xFF87D1F3), shape)
            .clickable(onClick = onClick)
    ) {
        AsyncImage(
            model = "https://media.example/static/covers/episodes/$season-$episode.jpg",
            contentDescription = null,
            imageLoader = imageLoader,
            modifier = Modifier
                .fillMaxHeight()
                .width(150.dp)
                .background(Color(0xFF1F2937)),
            contentScale = ContentScale.Crop
        )
        // SpaceBetween keeps the label and title block at the top and the countdown block at the
        // bottom, whatever the card's height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text("Следующая серия", color = Color(0xFF9CA3AF), fontSize = 15.sp)
                Spacer(Modifier.height(2.dp))
                Text(
                    episodeLabel(season, episode),
                    color = Color(0xFF87D1F3),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    title,
                    color = Color.White,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column {
                // The text shows the raw countdown, while the bar below uses the clamped, animated
                // fraction.
                Text("через $countdown сек", color = Color.White, fontSize = 15.sp)
                Spacer(Modifier.height(6.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0x33FFFFFF))
                ) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fraction)
                            .background(Color(0xFF87D1F3))
                    )
                }
            }
        }
    }
}

// Карточка описания серии; текст прокручивается общим scrollState.
@Composable
fun EpisodeDescriptionPanel(
    title: String,
    season: Int,
    episode: Int,
    description: String,
    scrollState: ScrollState
) {
    // The scroll state comes from the caller, so the screen can scroll this text with its own keys
    // and keep the offset across recompositions of the card.
    val shape = RoundedCornerShape(28.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xEE111827), shape)
            .border(1.dp, Color(0x33FFFFFF), shape)
            .padding(30.dp)
    ) {
        Text(title, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(episodeLabel(season, episode), color = Color(0xFF87D1F3), fontSize = 20.sp)
        Spacer(Modifier.height(18.dp))
        // Bounded height, so the text scrolls inside the card.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 300.dp)
                .verticalScroll(scrollState)
        ) {
            // Text that is empty or only whitespace is replaced by a fallback line in a dimmer
            // colour; both checks use isBlank, so the fallback text and its colour always go
            // together.
            Text(
                description.ifBlank { "Описание недоступно" },
                color = if (description.isBlank()) Color(0xFF9CA3AF) else Color(0xFFE5E7EB),
                fontSize = 21.sp,
                lineHeight = 31.sp
            )
        }
    }
}
