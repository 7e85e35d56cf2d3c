/*
 * Holds one app's listing details as an immutable value with generated equality, copy and
 * destructuring.
 */
package com.lorlenor.materialengineering.models

import java.util.Date

/**
 * Both dates default to the moment each instance is constructed.
 */
data class AnApp(
    val id:String = "",
    val appTitle:String? = null,
    val appSubTitle:String? = null,
    val appCat:String? = null,
    val bundleId:String? = null,
    val appDescription:String? = null,
    val active:Boolean? = null,
    val type:String? = null,
    val appUrl:String? = null,
    val iconUrl:String? = null,
    val createdAt:Date = Date(),
    val updatedAt:Date = Date(),
    )
