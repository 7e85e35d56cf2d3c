/*
 * Turns a list index into the key computed for the item there.
 */
package com.lorlenor.materialengineering.study

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
