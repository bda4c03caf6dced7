package com.midalio.iptv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.midalio.iptv.data.Channel
import com.midalio.iptv.vm.MainViewModel

/** The channel rows of the browser, as ChannelListContent builds them. */
internal fun lazyListContent(
    items: List<Channel>,
    model: MainViewModel,
    favIds: Set<String>,
    currentId: String?,
    category: String?,
    targetIndex: Int,
    rowFocus: FocusRequester,
    onSelect: (Channel) -> Unit,
    epgReadyState: State<Int>,
    scope: LazyListScope,
) {
    val itemContent = ChannelItemContent(items, model, favIds, currentId, category, targetIndex, rowFocus, onSelect, epgReadyState)
    scope.items(
        count = items.size,
        // The index is part of the key because two channels of a list can share a tvg-id.
        key = ChannelItemsKey({ i, ch -> "$i:${ch.id}" }, items),
        contentType = ChannelItemsContentType(items),
    ) { itemContent(this, it) }
}
