/*
 * Keeps one process-wide current User, null until some code assigns it.
 */
package com.lorlenor.materialengineering.models

class UserManager {
    companion object {
        var user: User? = null
    }
}
