/*
 * Renders the favourites row of the category list, showing favoriteCount and marked selected when
 * the current category is the "FAV" marker.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.midalio.iptv.vm.MainViewModel

internal class FavoritesCategoryItem(
  private val favoriteCount: Int,
  private val category: String?,
  private val vm: MainViewModel,
  private val onPick: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  public override fun invoke(item: LazyItemScope) {
    val selected = (category == "FAV")
    // Remembered on vm and onPick; a click sets the browse category to "FAV" before calling
    // onPick, the same value that ChannelItemContent compares against.
    val onFav = remember(vm, onPick) {
      {
        vm.setBrowseCategory("FAV")
        onPick()
      }
    }
    CategoryRow(
        label = "Ulubione",
        count = favoriteCount,
        selected = selected,
        onClick = onFav,
    )
  }
}
