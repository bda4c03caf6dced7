/*
 * Maps a list index to the key that the supplied function builds from that index and the
 * EpgProgramme stored there.
 */
package com.midalio.iptv.ui

import com.midalio.iptv.data.EpgProgramme

public class EpgItemsKey(
  private val key: (Int, EpgProgramme) -> Any,
  private val items: List<EpgProgramme>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(index, items[index])
}
