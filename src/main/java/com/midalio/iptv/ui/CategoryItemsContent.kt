/*
 * Draws one category row per index of items, where each pair holds a category name and its count.
 * A row is selected when its name equals the current category, and clicks go through
 * SelectCategoryAction.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.midalio.iptv.vm.MainViewModel

public class CategoryItemsContent(
  private val items: List<Pair<String, Int>>,
  private val category: String?,
  private val vm: MainViewModel,
  private val onPick: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  public override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val (cat, count) = items[index]
    val selected = (category == cat)
    // Keyed on cat so that a slot now showing a different category builds a new action rather than
    // keeping the old name.
    val onSelect = remember(vm, cat, onPick) {
      SelectCategoryAction(vm, cat, onPick)
    }
    CategoryRow(
        label = cat,
        count = count,
        selected = selected,
        onClick = onSelect,
    )
  }
}
