/*
 * Provides the building blocks of the TV menu: label and time formatting, a highlight modifier,
 * action and icon cards, season and episode tiles with cover images, the recent-episodes side
 * panel and settings rows. Cards and tiles light up when they hold focus or when the caller marks
 * them selected. The menuCard modifier gives them one look (scale, background, border) and reports
 * focus changes back to the caller. The recent panel and the settings rows work the other way: one
 * focusable container handles the keys and moves an index, and each row only draws whether it is
 * selected. Covers load through the passed ImageLoader from paths built from the season and
 * episode numbers.
 */
package com.dallara.fgplayer

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

// ===== [UI] Карточки, плитки и панели меню =====

fun episodeLabel(season: Int, episode: Int): String = "Сезон $season · Серия $episode"

/**
 * Short form used on tiles; for example, (2, 5) gives "S2 · E5".
 */
fun episodeCompactLabel(season: Int, episode: Int): String = "S$season · E$episode"

// m:ss, или h:mm:ss начиная с часа; отрицательное время показывается как 0:00
fun formatTime(ms: Long): String {
    // Negative input is clamped to 0 first. Integer division drops the sub-second part, so 59 999
    // ms shows 0:59.
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = (totalSeconds % 60).toString().padStart(2, '0')
    // Minutes are padded only once there are hours: 3 725 000 ms gives 1:02:05, while 125 000 ms
    // gives 2:05.
    return if (hours > 0) "$hours:${minutes.toString().padStart(2, '0')}:$seconds" else "$minutes:$seconds"
}

// Рамка карточки меню: фокус или selected дают светлый фон, акцентную рамку и увеличение.
@Composable
private fun Modifier.menuCard(
    highlighted: Boolean,
    scaleTo: Float,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit
): Modifier {
    // The scale animates in both directions, so a card that loses its highlight shrinks back
    // smoothly.
    val scale by animateFloatAsState(if (highlighted) scaleTo else 1f, label = "menuCardScale")
    val shape = RoundedCornerShape(20.dp)
    // graphicsLayer comes first, so the clip, background and border all scale with the card.
    // onFocusChanged sits before clickable, so it sees the focus of clickable's own focus node.
    return graphicsLayer { scaleX = scale; scaleY = scale }
        .clip(shape)
        .background(if (highlighted) Color(0xEE1F2A3D) else Color(0xCC101827), shape)
        .border(if (highlighted) 2.dp else 1.dp, if (highlighted) Color(0xFF87D1F3) else Color(0x33FFFFFF), shape)
        .onFocusChanged { onFocusChanged(it.isFocused) }
        .clickable(onClick = onClick)
}

// Кнопка действия в верхней строке меню. Клик (и Enter/OK пульта на фокусе) идёт через clickable;
// фокус отслеживается только для подсветки. active красит иконку в акцентный цвет.
@Composable
fun MenuActionCard(
    icon: ImageVector,
    text: String,
    selected: Boolean,
    active: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // A local focus flag fed by menuCard. selected lets the caller keep the card lit when it has
    // no focus.
    var focused by remember { mutableStateOf(false) }
    val highlighted = focused || selected
    Row(
        modifier = modifier
            .height(64.dp)
            .menuCard(highlighted, 1.06f, { focused = it }, onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (active) Color(0xFF87D1F3) else Color.White,
            modifier = Modifier.size(26.dp)
        )
        Spacer(Modifier.width(12.dp))
        // The text is kept to one ellipsized line, so a long label cannot grow the 64 dp row.
        Text(text, color = Color.White, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Квадратная кнопка с одной иконкой (недавние, настройки)
@Composable
fun MenuIconCard(icon: ImageVector, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Unlike MenuActionCard, the icon tint follows the highlight rather than a separate active
    // flag.
    var focused by remember { mutableStateOf(false) }
    val highlighted = focused || selected
    Box(
        modifier = modifier
            .size(64.dp)
            .menuCard(highlighted, 1.08f, { focused = it }, onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (highlighted) Color(0xFF87D1F3) else Color.White,
            modifier = Modifier.size(28.dp)
        )
    }
}

// Плитка сезона: обложка и подпись. onFocus сообщает меню о получении фокуса (фон меню следует за ним).
@Composable
fun SeasonTile(
    imageLoader: ImageLoader,
    number: Int,
    selected: Boolean,
    focusRequester: FocusRequester?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onFocus: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val highlighted = focused || selected
    // When a focusRequester is given, it is attached before menuCard, so the caller can move focus
    // onto this tile.
    Column(
        modifier = modifier
            .width(220.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .menuCard(highlighted, 1.06f, {
                // onFocus fires only when the tile goes from unfocused to focused, not on repeated
                // callbacks while focus stays.
                if (it && !focused) onFocus()
                focused = it
            }, onClick)
    ) {
        // The cover URL is built from the season number. The dark background shows while the image
        // loads or if it does not load.
        AsyncImage(
            model = "https://media.example/static/covers/seasons/$number.jpg",
            contentDescription = null,
            imageLoader = imageLoader,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color(0xFF0B101A))
        )
        Text(
            text = "Сезон $number",
            color = if (highlighted) Color(0xFF87D1F3) else Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
        )
    }
}

// Плитка серии. Панель серий сама ведёт выбор пультом и подсвечивает по selected;
// плитка при этом остаётся кликабельной. progress (0..1) рисуется полоской внизу обложки.
@Composable
fun EpisodeTile(
    imageLoader: ImageLoader,
    season: Int,
    number: Int,
    title: String,
    selected: Boolean,
    progress: Float?,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
    onFocus: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val highlighted = focused || selected
    Column(
        modifier = Modifier
            .width(300.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .menuCard(highlighted, 1.05f, {
                if (it && !focused) onFocus()
                focused = it
            }, onClick)
    ) {
        // A fixed 16:9 box, so the progress bar and the badge overlay the cover at the same size
        // whether or not the image has loaded.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color(0xFF0B101A))
        ) {
            AsyncImage(
                model = "https://media.example/static/covers/episodes/$season-$number.jpg",
                contentDescription = null,
                imageLoader = imageLoader,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            // A null progress hides the bar, while 0 still draws the empty track.
            if (progress != null) {
                // Просмотренная часть поверх тёмной подложки
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(Color(0x88000000))
                ) {
                    // Fills the clamped fraction of the track; for example, 0.4 fills 40 %.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progress.coerceIn(0f, 1f))
                            .background(Color(0xFF87D1F3))
                    )
                }
                // Above 0.9 the episode counts as watched and gets a badge. The check uses the
                // unclamped value, so 1.5 counts as well.
                if (progress > 0.9f) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .background(Color(0xEE111827), RoundedCornerShape(12.dp))
                            .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(12.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.Check, contentDescription = null, tint = Color(0xFF87D1F3), modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Просмотрено", color = Color.White, fontSize = 12.sp)
                    }
                }
            }
        }
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(episodeCompactLabel(season, number), color = Color(0xFF87D1F3), fontSize = 14.sp, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            // minLines and maxLines are both 2, so every tile has the same height whatever the
            // title length.
            Text(
                text = title,
                color = Color.White,
                fontSize = 17.sp,
                lineHeight = 21.sp,
                minLines = 2,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Правая панель недавних серий. Как и в настройках, фокус и клавиши держит вся панель,
// а строка подсвечивается по выбранному индексу.
@Composable
fun RecentPanel(
    imageLoader: ImageLoader,
    episodes: List<RecentEpisode>,
    epTitle: (Int, Int) -> String,
    onSelect: (Int, Int) -> Unit,
    onClose: () -> Unit
) {
    // An index into episodes that survives recomposition. It is not reset when the list changes,
    // so the index can point past the end until a key moves it.
    var selected by remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Фокус запрашивается после задержки, когда панель уже размещена
    LaunchedEffect(Unit) {
        delay(120)
        // Without focus the panel would receive no key events, so focus is taken here on open.
        focusRequester.requestFocus()
    }

    // Прокрутка за выбором: предыдущая строка остаётся видна сверху
    LaunchedEffect(selected, episodes.size) {
        // Example: selected 4 scrolls item 3 to the top. The effect is keyed on the size too, so a
        // list that changes length scrolls again.
        if (episodes.isNotEmpty()) listState.animateScrollToItem((selected - 1).coerceAtLeast(0))
    }

    // The panel itself is the focus target. focusRequester sits before focusable, so it targets
    // this panel's focus node.
    Column(
        modifier = Modifier
            .focusRequester(focusRequester)
            .fillMaxHeight()
            .width(430.dp)
            .background(Color(0xF2111827))
            .border(1.dp, Color(0x33FFFFFF))
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown is handled. Each handled key returns true, so the event stops here,
                // and any other key returns false and passes on.
                when (event.key) {
                    Key.DirectionUp -> {
                        // Stops at the first row instead of wrapping around.
                        selected = (selected - 1).coerceAtLeast(0)
                        true
                    }
                    Key.DirectionDown -> {
                        // Пустой список оставляет индекс 0
                        selected = (selected + 1).coerceAtMost(episodes.lastIndex).coerceAtLeast(0)
                        true
                    }
                    // Left and Back both close the panel.
                    Key.DirectionLeft, Key.Back -> {
                        onClose()
                        true
                    }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // getOrNull turns an empty list, or an index past the end, into a no-op.
                        // The key is consumed either way.
                        episodes.getOrNull(selected)?.let { onSelect(it.season, it.episode) }
                        true
                    }
                    else -> false
                }
            }
            .padding(26.dp)
    ) {
        Text("Недавние", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("OK — смотреть · ← — закрыть", color = Color(0xFF6B7280), fontSize = 16.sp)
        Spacer(Modifier.height(18.dp))

        // With no entries, only a message is shown and the list is skipped.
        if (episodes.isEmpty()) {
            Text("Пока ничего не смотрели", color = Color(0xFF9CA3AF), fontSize = 18.sp)
        } else {
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
                modifier = Modifier.fillMaxWidth().fillMaxHeight()
            ) {
                // Rows are highlighted by index alone. They have no click or focus of their own,
                // so only the panel's keys pick an entry.
                itemsIndexed(episodes) { index, item ->
                    val isSelected = index == selected
                    val shape = RoundedCornerShape(18.dp)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (isSelected) Color(0xEE1F2A3D) else Color(0xCC101827), shape)
                            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) Color(0xFF87D1F3) else Color(0x33FFFFFF), shape)
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AsyncImage(
                            model = "https://media.example/static/covers/episodes/${item.season}-${item.episode}.jpg",
                            contentDescription = null,
                            imageLoader = imageLoader,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .width(112.dp)
                                .aspectRatio(16f / 9f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFF0B101A))
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.fillMaxWidth()) {
                            Text(episodeLabel(item.season, item.episode), color = Color(0xFF87D1F3), fontSize = 13.sp, maxLines = 1)
                            Text(
                                text = epTitle(item.season, item.episode),
                                color = Color.White,
                                fontSize = 16.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Spacer(Modifier.height(2.dp))
                            // Shows the saved position. The bar below appears only when the
                            // duration is known and positive.
                            Text(formatTime(item.positionMs), color = Color(0xFF9CA3AF), fontSize = 13.sp)
                            if (item.durationMs > 0) {
                                Spacer(Modifier.height(4.dp))
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(3.dp)
                                        .background(Color(0x33FFFFFF), RoundedCornerShape(2.dp))
                                ) {
                                    // The fraction is clamped to 0..1, as in progressOf, so a
                                    // position past the duration fills the bar and no more.
                                    Box(
                                        Modifier
                                            .fillMaxHeight()
                                            .fillMaxWidth((item.positionMs.toFloat() / item.durationMs).coerceIn(0f, 1f))
                                            .background(Color(0xFF87D1F3), RoundedCornerShape(2.dp))
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Строка панели настроек. Подсветка идёт по selected (строки сами не фокусируются);
// active красит иконку акцентом, danger - иконку и заголовок красным.
@Composable
fun SettingsPanelRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    selected: Boolean,
    active: Boolean,
    danger: Boolean = false
) {
    // Zooms less than the menu cards. The row takes no focus itself; the panel that owns it moves
    // selected.
    val scale by animateFloatAsState(if (selected) 1.02f else 1f, label = "settingsRowScale")
    val shape = RoundedCornerShape(18.dp)
    // danger takes priority over active, so a danger row never shows the accent tint.
    val iconTint = when {
        danger -> Color(0xFFF87171)
        active -> Color(0xFF87D1F3)
        else -> Color.White
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .background(if (selected) Color(0xEE1F2A3D) else Color(0xCC101827), shape)
            .border(if (selected) 2.dp else 1.dp, if (selected) Color(0xFF87D1F3) else Color(0x33FFFFFF), shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(26.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(
                text = title,
                color = if (danger) Color(0xFFF87171) else Color.White,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // The subtitle is kept to one ellipsized line, so every row has the same height.
            Text(subtitle, color = Color(0xFF9CA3AF), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
