/*
 * Draws a fixed-width settings side panel for a remote-driven TV interface and turns D-pad and
 * Enter keys into selection moves or calls to the caller's callbacks. The panel keeps only two
 * pieces of its own state: which row is highlighted and whether the About page is open. Every
 * setting value arrives as a parameter and every change leaves through a callback, so a toggle
 * only shows once the caller recomposes with new values. Focus is requested once, shortly after
 * entry, so the outer column receives key events. The settings list and the About page share one
 * key handler, switched by a local flag.
 */
package com.dallara.fgplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.ViewCarousel
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Setting parameters are only read, for display and for gating the clear action. onClose also
 * serves as the Back and Left handler, so the caller decides what closing means.
 */
@Composable
fun SettingsPanel(
    autoplay: Boolean,
    randomMode: Boolean,
    hasProgress: Boolean,
    onAutoplayToggle: () -> Unit,
    episodeViewMode: EpisodeViewMode,
    onEpisodeViewModeToggle: () -> Unit,
    onRandomToggle: () -> Unit,
    onClearProgress: () -> Unit,
    onClose: () -> Unit
) {
    // Index of the highlighted row, 0 to 5 in list order: back, autoplay, after-episode order,
    // catalog view, clear progress, About. The Down clamp, the Enter dispatch and each row's
    // selected flag all rely on this numbering. Adding a row means updating all three together.
    var selected by remember { mutableIntStateOf(0) }
    // True while the About page replaces the list. It is local to this composition, so the panel
    // reopens on the list.
    var showAbout by remember { mutableStateOf(false) }
    // Remembered so the same requester stays attached to the outer column across recompositions.
    val focusRequester = remember { FocusRequester() }
    val scrollState = rememberScrollState()

    // Runs once per entry into composition. The short delay lets the column attach before focus is
    // requested, since a requester that is not yet attached cannot take focus.
    LaunchedEffect(Unit) {
        delay(120)
        focusRequester.requestFocus()
    }

    // Focus and key handling live on this outer column, so it is the single focus target for the
    // panel. The rows are only visuals and never hold focus.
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

                // Only key-down events get here, so each press acts once. In the About view every
                // key is consumed and nothing reaches screens behind the panel; only back, left
                // and confirm keys leave it.
                if (showAbout) {
                    when (event.key) {
                        Key.Back, Key.DirectionLeft, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                            showAbout = false
                            // Leaving About puts the highlight back on the About row, which opened
                            // the page, rather than on the top row.
                            selected = 5
                            true
                        }
                        else -> true
                    }
                } else {
                    // In the list view, keys not matched below return false and can be handled by
                    // ancestors; Right is one example.
                    when (event.key) {
                        Key.DirectionUp -> {
                            // Clamped rather than wrapping: Up on row 0 stays on 0.
                            selected = (selected - 1).coerceAtLeast(0)
                            true
                        }

                        Key.DirectionDown -> {
                            // Clamped at the last row: Down on row 5 keeps it at 5.
                            selected = (selected + 1).coerceAtMost(5)
                            true
                        }

                        // Left and Back close the panel directly, whichever row is highlighted.
                        Key.DirectionLeft, Key.Back -> {
                            onClose()
                            true
                        }

                        // Confirm acts on the highlighted index. Toggles only report the press;
                        // the row changes when the caller passes the updated value back in.
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                            when (selected) {
                                0 -> onClose()
                                1 -> onAutoplayToggle()
                                2 -> onRandomToggle()
                                3 -> onEpisodeViewModeToggle()
                                // With no progress the press is swallowed and nothing happens,
                                // matching the row's "nothing to reset" subtitle.
                                4 -> if (hasProgress) onClearProgress()
                                5 -> showAbout = true
                            }
                            // Confirm is consumed in every case, including the no-op clear.
                            true
                        }

                        else -> false
                    }
                }
            }
    ) {
        // The inner column scrolls so all rows fit on short screens. One scroll state is shared by
        // both views.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(scrollState)
                .padding(26.dp)
        ) {
            // The About page has no choices of its own, so its back row is always drawn
            // highlighted. Leaving goes through the handler above.
            if (showAbout) {
                SettingsPanelRow(
                    icon = Icons.AutoMirrored.Filled.ArrowBack,
                    title = "Назад",
                    subtitle = "Вернуться в настройки",
                    selected = true,
                    active = false
                )

                Spacer(Modifier.height(28.dp))

                Text(
                    text = "О приложении",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                Text(
                    text = "FAMILY GUY TV",
                    color = Color(0xFF87D1F3),
                    fontSize = 18.sp
                )

                Spacer(Modifier.height(28.dp))

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF0B101A), RoundedCornerShape(24.dp))
                        .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(24.dp))
                        .padding(22.dp)
                ) {
                    Text(
                        text = "Family Guy TV",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(Modifier.height(12.dp))

                    Text(
                        text = "Приложение для просмотра серий Family Guy на Android TV.",
                        color = Color(0xFFD1D5DB),
                        fontSize = 16.sp,
                        lineHeight = 21.sp
                    )

                    Spacer(Modifier.height(18.dp))

                    Text(
                        text = "Разработчик",
                        color = Color(0xFF9CA3AF),
                        fontSize = 14.sp
                    )

                    Text(
                        text = "sample_dev",
                        color = Color(0xFF87D1F3),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(Modifier.height(18.dp))

                    Text(
                        text = "Обратная связь",
                        color = Color(0xFF9CA3AF),
                        fontSize = 14.sp
                    )

                    Text(
                        text = "Telegram: t.me/sample_dev",
                        color = Color.White,
                        fontSize = 17.sp
                    )
                }
            } else {
                // Each row's highlight comes from comparing selected with the row's index. These
                // indices match the confirm dispatch.
                SettingsPanelRow(
                    icon = Icons.AutoMirrored.Filled.ArrowBack,
                    title = "Назад",
                    subtitle = "Закрыть настройки",
                    selected = selected == 0,
                    active = false
                )

                Spacer(Modifier.height(14.dp))

                Text(
                    text = "Настройки",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(6.dp))

                Text(
                    text = "FAMILY GUY TV",
                    color = Color(0xFF87D1F3),
                    fontSize = 17.sp
                )

                Spacer(Modifier.height(14.dp))

                // The same flag picks the status text and marks the row active.
                val autoplayText = if (autoplay) "Включён" else "Выключен"

                SettingsPanelRow(
                    icon = Icons.Filled.Autorenew,
                    title = "Автопереход",
                    subtitle = autoplayText,
                    selected = selected == 1,
                    active = autoplay
                )

                Spacer(Modifier.height(8.dp))

                // Icon, subtitle and active state all follow randomMode, so shuffle shows as the
                // active choice.
                SettingsPanelRow(
                    icon = if (randomMode) Icons.Filled.Shuffle else Icons.Filled.FormatListNumbered,
                    title = "После серии",
                    subtitle = if (randomMode) "Случайная" else "По порядку",
                    selected = selected == 2,
                    active = randomMode
                )

                Spacer(Modifier.height(8.dp))

                // Grid counts as the active state. Any other view mode gets the carousel icon and
                // the feed label.
                SettingsPanelRow(
                    icon = if (episodeViewMode == EpisodeViewMode.GRID) Icons.Filled.GridView else Icons.Filled.ViewCarousel,
                    title = "Вид каталога",
                    subtitle = if (episodeViewMode == EpisodeViewMode.GRID) "Сетка: сезоны и серии" else "Лента: сезоны и серии",
                    selected = selected == 3,
                    active = episodeViewMode == EpisodeViewMode.GRID
                )

                Spacer(Modifier.height(8.dp))

                // Danger styling appears only when there is progress to clear. Otherwise the row
                // is plain and confirm on it does nothing.
                SettingsPanelRow(
                    icon = Icons.Filled.Delete,
                    title = "Сбросить просмотр",
                    subtitle = if (hasProgress) "Очистить продолжить и недавние" else "Нечего сбрасывать",
                    selected = selected == 4,
                    active = false,
                    danger = hasProgress
                )

                Spacer(Modifier.height(8.dp))

                // Last row, index 5. Confirm here sets showAbout, which swaps this whole list for
                // the About content.
                SettingsPanelRow(
                    icon = Icons.Filled.Info,
                    title = "О приложении",
                    subtitle = "Информация и обратная связь",
                    selected = selected == 5,
                    active = false
                )
            }
        }
    }
}
