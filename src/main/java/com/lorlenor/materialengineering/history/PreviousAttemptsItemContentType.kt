package com.lorlenor.materialengineering.history

// Default contentType lambda: no content type for any item
private val PreviousAttemptsNullContentType: (Any?) -> Any? = { _ ->
    null
}

// contentType lambda by index
private class PreviousAttemptsItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws from the list lookup.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
