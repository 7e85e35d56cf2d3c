/*
 * Turns a list index into the key the given function computes for that item; indexes outside the
 * list throw.
 */
package com.lorlenor.materialengineering.composables

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
):Function1<Int, Any?>{
    override operator fun invoke(index: Int): Any? = key(items[index])
}
