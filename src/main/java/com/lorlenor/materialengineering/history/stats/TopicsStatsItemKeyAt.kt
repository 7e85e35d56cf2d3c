package com.lorlenor.materialengineering.history.stats

// Maps a lazy list index to the key of the item at that index.
class TopicsStatsItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>): Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException; keys must be unique or the lazy
     * list rejects them.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
