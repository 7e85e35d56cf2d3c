/*
 * Builds the app's navigation host, which maps each of the four bottom-navigation routes to its
 * screen composable and opens on Home. Each call to composable() registers one route.
 */
package com.lorlenor.materialengineering.composables

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.lorlenor.materialengineering.BottomNavItem
import com.lorlenor.materialengineering.profile.ProfileScreen
import com.lorlenor.materialengineering.study.StudyScreen

@Composable
fun NavigationGraph(navController: NavHostController, modifier: Modifier = Modifier){

    // startDestination has to be one of the routes registered below, or the host has no screen to
    // show first.
    NavHost(
        navController = navController,
        startDestination = BottomNavItem.Home.screenRoute,
        modifier = modifier){

        // Each route string comes from BottomNavItem, so the bottom bar and this graph stay in
        // step.
        composable(route = BottomNavItem.Home.screenRoute){
            HomeScreen()
        }
        composable(route = BottomNavItem.History.screenRoute){
            HistoryScreen()
        }
        composable(route = BottomNavItem.Study.screenRoute){
            StudyScreen()
        }
        composable(route = BottomNavItem.Profile.screenRoute){
            ProfileScreen()
        }
    }
}
