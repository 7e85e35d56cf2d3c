package com.lorlenor.materialengineering.history.stats

// Default content type for lazy list items: always null.
object TopicsStatsNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
