package com.lorlenor.materialengineering.profile

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lorlenor.materialengineering.ui.theme.ThemeManager
import com.lorlenor.materialengineering.ui.theme.ThemePreference
import kotlin.jvm.internal.Ref

/**
 * Passes the same ref and state objects through unchanged, so writes below are seen by
 * ChangeThemeActivityOnCreate1.
 */
@Composable
internal fun ChangeThemeActivityOnCreate1Scaffold(
    activity: ChangeThemeActivity,
    selectedTheme: Ref.ObjectRef<ThemePreference>,
    isDarkThemeDelegate: MutableState<Boolean>,
    themeManager: ThemeManager
) {
    // Scaffold supplies the inner padding for system bars and app bars. It must be passed down, or
    // the content draws under them.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        content = {
            innerPadding : PaddingValues
            ->
            ChangeThemeActivityOnCreate1ScaffoldContent(
                activity,
                selectedTheme,
                isDarkThemeDelegate,
                themeManager,
                innerPadding
            )
        }
    )
}
