/*
 * Builds each channel row's key with the supplied function from both the index and the Channel at
 * that index.
 */
package com.midalio.iptv.ui

import com.midalio.iptv.data.Channel

public class ChannelItemsKey(
  private val key: (Int, Channel) -> Any,
  private val items: List<Channel>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(index, items[index])
}
