package com.midalio.iptv.ui

public object NullContentType : (Any?) -> Nothing? {
  /**
   * Ignores its argument and always returns null.
   */
  public override fun invoke(item: Any?): Nothing? = null
}
