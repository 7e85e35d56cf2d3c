/*
 * Holds one user's profile, coin counts, notification switches and timestamps.
 */
package com.lorlenor.materialengineering.models

import java.util.Date

/**
 * Every parameter has a default, so User() works; only userName, userEmail, pendingCoins and coins
 * can be reassigned after creation.
 */
data class User(
    val id: String? = "",
    val name: String? = null,
    var userName: String? = null,
    var userEmail: String? = null,
    val subscription: Boolean = false,
    var pendingCoins: Int = 0,
    val type: String? = null,
    var coins: Int = 0,
    val fcmToken: String? = null,
    val createdAt: Date = Date(),
    val updatedAt: Date = Date(),
    val lastCreditedAt: Date? = null,
    val lastDebitedAt: Date? = null,
    val notificationOn: Boolean = true,
    val coins_notification : Boolean = true,
    val missing_notification : Boolean = true
)
