package com.midalio.iptv.ui

public object CategoryItemsKeyNull : (Any?) -> Nothing? {
  /**
   * Ignores its argument and always returns null.
   */
  public override fun invoke(p1: Any?): Nothing? = null
}
