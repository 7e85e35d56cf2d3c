package com.lorlenor.materialengineering.study

// Default content type for list items: none
object NullContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
