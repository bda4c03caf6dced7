/*
 * Reports a null content type for every programme index after reading items at that index.
 */
package com.midalio.iptv.ui

import com.midalio.iptv.data.EpgProgramme

public class EpgItemsContentType(
  private val items: List<EpgProgramme>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
