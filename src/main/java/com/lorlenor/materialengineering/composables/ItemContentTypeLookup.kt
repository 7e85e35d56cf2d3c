/*
 * Turns a list index into the content type that the given function computes for the item at that
 * index.
 */
package com.lorlenor.materialengineering.composables

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
):Function1<Int, Any?>{
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
