/*
 * Renders one guide row for each index of a fixed program list. Each row shows the start and end
 * times through the shared formatter, and clicking it writes that program into the shared
 * selection state.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.components.FocusButton
import java.text.SimpleDateFormat
import java.util.Date

// Guide row entry: "start–end · title"; highlighted while airing, clicking selects the program.
internal class ProgramItemContent(val items: List<EpgProgramEntity>, val now: Long, val timeFormat: SimpleDateFormat, val selectedProgramState: MutableState<EpgProgramEntity?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Selected marks the program airing at now, with start inclusive and end exclusive. For
        // example, start 1000, end 2000 and now 2000 gives false, so only the next program lights
        // up.
        FocusButton(timeFormat.format(Date(item.startUtcMillis)) + "–" + timeFormat.format(Date(item.endUtcMillis)) + " · " + item.title, remember(item) { { selectedProgramState.value = item } }, Modifier.width(width = 300.dp), selected = item.startUtcMillis <= now && now < item.endUtcMillis, enabled = true)
    }
}
