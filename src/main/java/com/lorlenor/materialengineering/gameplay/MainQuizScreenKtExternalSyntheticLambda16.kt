package com.lorlenor.materialengineering.gameplay

import androidx.compose.runtime.MutableState
import com.lorlenor.materialengineering.models.Attempt
import kotlin.jvm.internal.Ref

class MainQuizScreenKtExternalSyntheticLambda16(
    @JvmField val intRef: Ref.IntRef?,
    @JvmField val list: List<*>?,
    @JvmField val mutableState: MutableState<*>?,
    @JvmField val function: Function1<*, *>?,
    @JvmField val attempt: Attempt?,
    @JvmField val function1: Function1<*, *>?,
    @JvmField val function2: Function1<*, *>?
) : Function1<Void?, Any?> {

    /**
     * The argument is always a Void, so it is passed on unused. Every captured field goes to the
     * lambda body in fixed order, and any of them may be null.
     */
    override fun invoke(obj: Void?): Any? {
        return MainQuizScreenKt.`$r8$lambda$He6DW0Ba25OsPjJ72CoFhfofhJQ`(intRef, list, mutableState, function, attempt, function1, function2, obj)
    }
}
