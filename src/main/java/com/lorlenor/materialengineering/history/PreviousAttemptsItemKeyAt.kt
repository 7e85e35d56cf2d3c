/*
 * Turns a per-item key function into an index-based one by looking up items[index].
 */
package com.lorlenor.materialengineering.history

// key lambda
private class PreviousAttemptsItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
