package com.lorlenor.materialengineering.history.stats

/**
 * Content-type function that ignores its argument and always returns null.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(contentType: Any?): Nothing? = null
}
