/*
 * Turns a list index into the key that the given function derives from the category pair at that
 * index.
 */
package com.midalio.iptv.ui

public class CategoryItemsKey(
  private val key: (Pair<String, Int>) -> Any,
  private val items: List<Pair<String, Int>>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}
