/*
 * Returns the same content type, "ch", for every channel row after indexing items at that
 * position.
 */
package com.midalio.iptv.ui

import com.midalio.iptv.data.Channel

public class ChannelItemsContentType(
  private val items: List<Channel>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? {
    items[index]
    return "ch"
  }
}
