package com.lorlenor.materialengineering.composables

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.lorlenor.materialengineering.profile.ProfileScreen
import com.lorlenor.materialengineering.study.StudyScreen

/**
 * Destination bodies for the navigation graph; each ignores its NavBackStackEntry, so no route
 * arguments reach these screens.
 */
internal object `ComposableSingletons$NavigationGraphKt` {
    @ExperimentalAnimationApi
    internal val lambda_1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            HomeScreen()
        }

    /**
     * The history screen carries the extra foundation and Material 3 opt-ins because its pager
     * content uses those experimental APIs.
     */
    @ExperimentalAnimationApi
    @ExperimentalFoundationApi
    @ExperimentalMaterial3Api
    internal val lambda_2: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            HistoryScreen()
        }

    @ExperimentalAnimationApi
    internal val lambda_3: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            StudyScreen()
        }

    @ExperimentalAnimationApi
    internal val lambda_4: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            ProfileScreen()
        }
}
