/*
 * Click action that writes its programme into the shared selected state, replacing any earlier
 * selection.
 */
package com.midalio.iptv.ui

import androidx.compose.runtime.MutableState
import com.midalio.iptv.data.EpgProgramme

internal class SelectProgrammeAction(
  private val p: EpgProgramme,
  private val selected: MutableState<EpgProgramme?>,
) : () -> Unit {
  public override fun invoke() {
    selected.value = p
  }
}
