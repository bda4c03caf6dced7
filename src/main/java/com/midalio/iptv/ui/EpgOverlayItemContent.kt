package com.midalio.iptv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.midalio.iptv.data.EpgProgramme

/** Item content for the EPG overlay list: computes click + focus and renders
 *  an [EpgRow]. Used by the list inside [EpgOverlay]. */
internal class EpgOverlayItemContent(
    private val items: List<EpgProgramme>,
    private val nowSec: Long,
    private val nowIndex: Int,
    private val epgFocus: FocusRequester,
    private val selectedState: MutableState<EpgProgramme?>,
) {
    /**
     * Takes the scope so it can be called directly from a lazy list's item lambda; the scope
     * itself is not used.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // A null selection never matches, because p is never null.
        val isSel = p == selectedState.value
        // Only the programme airing now takes the initial focus.
        val focus = if (index == nowIndex) epgFocus else null
        // Keep the same click lambda across recompositions while the
        // selection state and the programme stay the same.
        val click = remember(selectedState, p) { SelectProgrammeAction(p, selectedState) }
        EpgRow(p, isSel, nowSec, focus, click)
    }
}
