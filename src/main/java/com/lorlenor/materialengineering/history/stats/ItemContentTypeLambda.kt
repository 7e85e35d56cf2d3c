package com.lorlenor.materialengineering.history.stats

// Resolves the content type of the list item at a given index.
class ItemContentTypeLambda(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be within the bounds of items; otherwise List.get throws
        // IndexOutOfBoundsException. The item may be null.
        return contentType(items[index])
    }
}
