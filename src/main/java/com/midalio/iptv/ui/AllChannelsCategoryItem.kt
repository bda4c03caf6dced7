/*
 * Renders the category-list row that clears the browse category, showing the view model's total
 * count and marked selected when no category is set.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.midalio.iptv.vm.MainViewModel

internal class AllChannelsCategoryItem(
  private val vm: MainViewModel,
  private val category: String?,
  private val onPick: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  public override fun invoke(item: LazyItemScope) {
    val totalCount = vm.totalCount()
    val selected = (category == null)
    // Remembered on vm and onPick so the same click lambda is reused across recompositions; a
    // click clears the category first, then calls onPick.
    val onAll = remember(vm, onPick) {
      {
        vm.setBrowseCategory(null)
        onPick()
      }
    }
    CategoryRow(
        label = "Wszystkie kanały",
        count = totalCount,
        selected = selected,
        onClick = onAll,
    )
  }
}
