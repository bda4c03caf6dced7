/*
 * Draws one channel row per index and numbers the rows from one. Favourite, current and
 * favourites-view flags come from the id set and category captured at construction. Only the row
 * at targetIndex gets rowFocus. Reading epgReadyState.value inside the composable makes rows
 * recompose when that state changes.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.midalio.iptv.data.Channel
import com.midalio.iptv.vm.MainViewModel

public class ChannelItemContent(
  private val items: List<Channel>,
  private val vm: MainViewModel,
  private val favIds: Set<String>,
  private val currentId: String?,
  private val category: String?,
  private val targetIndex: Int,
  private val rowFocus: FocusRequester,
  private val onSelect: (Channel) -> Unit,
  private val epgReadyState: State<Int>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  public override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val ch = items[index]
    // Numbers are one-based, so index 0 is shown as 1.
    val n = (index + 1)
    val isFav = ch.id in favIds
    val epgReady = epgReadyState.value
    val isCurrent = (ch.id == currentId)
    val inFavorites: Boolean = category == "FAV"
    // Every other row gets null, so the single FocusRequester is passed to at most one row.
    val reqForThis = if (index == targetIndex) rowFocus else null
    // Keyed on onSelect and ch, so the click action is rebuilt only when the channel or the
    // callback changes.
    val onSelectHolder = remember(onSelect, ch) {
      SelectChannelAction(onSelect, ch)
    }
    BrowserChannelRow(
        vm = vm,
        channel = ch,
        number = n,
        isFav = isFav,
        epgReady = epgReady,
        isCurrent = isCurrent,
        inFavorites = inFavorites,
        requestFocus = reqForThis,
        onSelect = onSelectHolder,
    )
  }
}
