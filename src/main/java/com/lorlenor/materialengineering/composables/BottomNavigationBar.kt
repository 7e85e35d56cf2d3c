/*
 * Draws the Material 3 bottom bar for the four BottomNavItem tabs and drives the NavHostController
 * from taps. The selected tab is derived from the route of the current back stack entry. That
 * entry is observed as state, so the bar recomposes after every navigation. Every colour switches
 * between light and dark resources using the system dark-theme flag, read once per composition.
 */
package com.lorlenor.materialengineering.composables

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.lorlenor.materialengineering.BottomNavItem
import com.lorlenor.materialengineering.R

/**
 * The bottom bar over NavigationGraph; a tap opens that tab's route, keeping one copy of each tab.
 */
@Composable
fun BottomNavigationBar(navController: NavHostController) {
    // The order of this list sets the left-to-right order of the tabs.
    val items = listOf(
        BottomNavItem.Home,
        BottomNavItem.History,
        BottomNavItem.Study,
        BottomNavItem.Profile
    )
    val isSystemInDarkTheme = isSystemInDarkTheme()
    // Observed as Compose state; reading it here makes the bar recompose whenever the back stack
    // changes.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null before any destination is on the stack, and then no item matches, so nothing is
    // selected.
    val currentRoute = navBackStackEntry?.destination?.route
    NavigationBar(
        containerColor = colorResource(if (isSystemInDarkTheme) R.color.list_item_color_dark else R.color.list_item_color_light)
    ) {
        items.forEach { item ->
            NavigationBarItem(
                selected = currentRoute == item.screenRoute,
                onClick = {
                    navController.navigate(item.screenRoute) {
                        // Pops back to the graph's start destination and saves the state of the
                        // popped screens. Switching tabs therefore never piles up entries, and
                        // Back from any tab returns to the start.
                        popUpTo(navController.graph.findStartDestination().id) {
                            saveState = true
                        }
                        // Tapping the tab that is already on top does not push a second copy of
                        // it.
                        launchSingleTop = true
                        // Brings back the state saved when this tab was popped earlier, such as
                        // its scroll position.
                        restoreState = true
                    }
                },
                icon = {
                    Icon(
                        painter = painterResource(id = item.icon),
                        contentDescription = stringResource(id = item.title)
                    )
                },
                label = {
                    Text(
                        text = stringResource(id = item.title),
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = colorResource(R.color.main_blue_color),
                    selectedTextColor = colorResource(R.color.main_blue_color),
                    indicatorColor = colorResource(if (isSystemInDarkTheme) R.color.item_selected_color_dark else R.color.item_selected_color_light),
                    unselectedIconColor = colorResource(if (isSystemInDarkTheme) R.color.gray_color_dark else R.color.gray_color_light),
                    unselectedTextColor = colorResource(if (isSystemInDarkTheme) R.color.gray_color_dark else R.color.gray_color_light)
                )
            )
        }
    }
}
