/*
 * Wraps one private SharedPreferences file for app settings: a generic string save and read, a
 * full wipe, and typed properties whose getters read a fixed key with a default and whose setters
 * write it back at once.
 */
package com.lorlenor.materialengineering.models

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveString(key: String, value: String) {
        // apply() updates memory at once and writes to disk in the background, so the call returns
        // without waiting.
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun getString(key: String, defaultValue: String = ""): String {
        // The elvis fallback keeps the result non-null even if the lookup yields null.
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    fun clearAll() {
        // commit() writes synchronously; clearing removes every key, so each property below reads
        // its default again.
        sharedPreferences.edit().clear().commit()
    }

    /**
     * Reads "DATE_UP" until a sort type has been saved.
     */
    var userSortType: String
        get() = sharedPreferences.getString("userSortPrefsName", "DATE_UP") ?: "DATE_UP"
        set(sortType) {
            sharedPreferences.edit().putString("userSortPrefsName", sortType).apply()
        }

    var userNotificationPrefs: Boolean
        get() = sharedPreferences.getBoolean("genNofiticatioPrefsName", true)
        set(notificationPrefs) {
            sharedPreferences.edit().putBoolean("genNofiticatioPrefsName", notificationPrefs).apply()
        }

    var userInteractionPrefs: Boolean
        get() = sharedPreferences.getBoolean("userInteraction", false)
        set(interactionPrefs) {
            sharedPreferences.edit().putBoolean("userInteraction", interactionPrefs).apply()
        }

    var userRatedPrefs: Boolean
        get() = sharedPreferences.getBoolean("hasUserRated", false)
        set(userRatedPrefs) {
            sharedPreferences.edit().putBoolean("hasUserRated", userRatedPrefs).apply()
        }

    var userRateStatusPrefs: Int
        get() = sharedPreferences.getInt("userRateStatus", 0)
        set(userRateStatusPrefs) {
            sharedPreferences.edit().putInt("userRateStatus", userRateStatusPrefs).apply()
        }

    /**
     * Only stores the count; raising it takes a get and then a set by the caller.
     */
    var appLaunchCountPrefs: Int
        get() = sharedPreferences.getInt("launchCount", 0)
        set(launchCount) {
            sharedPreferences.edit().putInt("launchCount", launchCount).apply()
        }


    companion object {
        const val PREFS_NAME = "my_app_prefs"
        const val MY_STRING_KEY = "my_string_key"
    }
}
