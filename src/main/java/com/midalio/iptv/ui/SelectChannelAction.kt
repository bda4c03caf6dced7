/*
 * Click action that passes its fixed channel to onSelect each time it is invoked.
 */
package com.midalio.iptv.ui

import com.midalio.iptv.data.Channel

internal class SelectChannelAction(
  private val onSelect: (Channel) -> Unit,
  private val ch: Channel,
) : () -> Unit {
  public override fun invoke() {
    onSelect(ch)
  }
}
