package com.lorlenor.materialengineering

/**
 * Defines the various states of creating a user.
 *
 * */
sealed class UserCreationState {
    object Idle : UserCreationState()
    object Loading : UserCreationState()
    object Success : UserCreationState()
    /**
     * Carries the cause so the UI can report it; other states hold no data.
     */
    data class Failure(val error: Throwable) : UserCreationState()
}
