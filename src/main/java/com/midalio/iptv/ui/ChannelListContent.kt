/*
 * Packs the browser's list arguments into an object that is itself a LazyListScope lambda, so
 * PlayerHomeScreen can pass it straight to LazyColumn as content; each call forwards all fields
 * unchanged to lazyListContent.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.midalio.iptv.data.Channel
import com.midalio.iptv.vm.MainViewModel

/**
 * The fields are fixed at construction, and PlayerHomeScreen builds a new instance on each
 * recomposition of its list, so new favourites or a new current id reach the rows that way.
 */
public class ChannelListContent(
  private val items: List<Channel>,
  private val model: MainViewModel,
  private val favIds: Set<String>,
  private val currentId: String?,
  private val category: String?,
  private val targetIndex: Int,
  private val rowFocus: FocusRequester,
  private val onSelect: (Channel) -> Unit,
  private val epgReadyState: State<Int>,
) : (LazyListScope) -> Unit {
  /**
   * Builds the list content by passing every captured value, plus the receiving LazyListScope, to
   * lazyListContent.
   */
  public override fun invoke(scope: LazyListScope): Unit = lazyListContent(
      items = items,
      model = model,
      favIds = favIds,
      currentId = currentId,
      category = category,
      targetIndex = targetIndex,
      rowFocus = rowFocus,
      onSelect = onSelect,
      epgReadyState = epgReadyState,
      scope = scope,
  )
}
