/*
 * Maps a list index to the content type that the given function assigns to the category pair at
 * that index.
 */
package com.midalio.iptv.ui

public class CategoryItemsContentType(
  private val contentType: (Pair<String, Int>) -> Any?,
  private val items: List<Pair<String, Int>>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
