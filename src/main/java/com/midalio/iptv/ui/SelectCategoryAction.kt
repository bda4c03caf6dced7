/*
 * Click action for a category row: it sets the view model's browse category to this name and then
 * calls onPick, in that order.
 */
package com.midalio.iptv.ui

import com.midalio.iptv.vm.MainViewModel

internal class SelectCategoryAction(
  private val vm: MainViewModel,
  private val category: String,
  private val onPick: () -> Unit,
) : () -> Unit {
  public override fun invoke() {
    vm.setBrowseCategory(category)
    onPick()
  }
}
