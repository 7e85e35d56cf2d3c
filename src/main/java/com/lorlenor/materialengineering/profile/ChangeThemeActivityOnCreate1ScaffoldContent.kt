package com.lorlenor.materialengineering.profile

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lorlenor.materialengineering.ui.theme.ThemeManager
import com.lorlenor.materialengineering.ui.theme.ThemePreference
import kotlin.jvm.internal.Ref

@Composable
internal fun ChangeThemeActivityOnCreate1ScaffoldContent(
    activity: ChangeThemeActivity,
    selectedTheme: Ref.ObjectRef<ThemePreference>,
    isDarkThemeDelegate: MutableState<Boolean>,
    themeManager: ThemeManager,
    innerPadding: PaddingValues
) {
    // The order matters. State is updated and the preference saved before recreate(), because
    // recreate() rebuilds the activity and the remembered state is lost.
    activity.ChangeThemeContentView(
        modifier = Modifier.padding(innerPadding),
        isDarkTheme = isDarkThemeDelegate.value,
        onThemeChange = {
            isDarkTheme: Boolean,
            theme: ThemePreference
            ->
            isDarkThemeDelegate.value = isDarkTheme
            themeManager.saveThemePreference(theme)
            themeManager.applyTheme(theme)
            activity.recreate() // Recreate to apply theme changes
        },
        selectedTheme = selectedTheme.element
    )
}
