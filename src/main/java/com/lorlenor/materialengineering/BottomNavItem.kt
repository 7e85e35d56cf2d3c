package com.lorlenor.materialengineering

/**
 * The four tabs of the bottom bar, each with its label, icon and navigation route.
 */
sealed class BottomNavItem(val title: Int, val icon: Int, val screenRoute: String) {
    data object Home : BottomNavItem(R.string.home_str, R.drawable.round_apps_24, "home")
    data object History : BottomNavItem(R.string.history_str, R.drawable.round_access_time_24, "history")
    data object Study : BottomNavItem(R.string.study_str, R.drawable.round_library_books_24, "study")
    data object Profile : BottomNavItem(R.string.profile_str, R.drawable.round_person_24, "profile")
}
