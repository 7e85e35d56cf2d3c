/*
 * Content-type function that ignores its item and always returns null.
 */
package com.lorlenor.materialengineering.composables

object NullContentType: Function1<Any?, Nothing?>{
    override operator fun invoke(item: Any?): Nothing? = null
}
