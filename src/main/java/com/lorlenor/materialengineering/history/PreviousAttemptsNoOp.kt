package com.lorlenor.materialengineering.history

// Click handler that does nothing
internal val PreviousAttemptsNoOp = {}
