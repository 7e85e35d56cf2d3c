package com.lorlenor.materialengineering.profile

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.lorlenor.materialengineering.ui.theme.MyCustomAppTheme
import com.lorlenor.materialengineering.ui.theme.ThemeManager
import com.lorlenor.materialengineering.ui.theme.ThemePreference
import kotlin.jvm.internal.Ref

@Composable
internal fun ChangeThemeActivityOnCreate1(
    selectedTheme: Ref.ObjectRef<ThemePreference>,
    activity: ChangeThemeActivity,
    themeManager: ThemeManager
) {
    // remember keeps the flag across recompositions; it is seeded once from the preference held in
    // the shared ref.
    val isDarkThemeDelegate = remember {
        mutableStateOf(selectedTheme.element == ThemePreference.DARK)
    }

    // Only the local dark flag changes here. Nothing is saved and the activity is not recreated,
    // unlike the content's onThemeChange.
    fun onThemeToggle(isDarkTheme: Boolean) {
        Log.d("ChangeThemeActivity", "Theme changed to: $isDarkTheme")
        isDarkThemeDelegate.value = isDarkTheme
    }

    // The dark flag is read from state, so writing it from either callback recomposes the theme.
    MyCustomAppTheme(
        darkTheme = isDarkThemeDelegate.value,
        onThemeToggle = ::onThemeToggle
    ) {
        ChangeThemeActivityOnCreate1Scaffold(
            activity,
            selectedTheme,
            isDarkThemeDelegate,
            themeManager
        )
    }
}
