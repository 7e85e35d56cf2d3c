package com.lorlenor.materialengineering.history.stats

/**
 * Shared do-nothing callback for parameters that require an action.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
