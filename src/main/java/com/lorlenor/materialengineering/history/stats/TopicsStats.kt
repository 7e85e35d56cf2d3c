/*
 * Builds a per-topic statistics screen in Compose with a centred title, a Sort By button that
 * opens a bottom sheet of five orderings, and a body that shows a spinner, an empty-state message
 * or a scrollable list of stat items. Data flows one way. The view model's state flows are
 * collected into Compose state, and each user action (first display, choosing an order, pulling
 * down) goes back as a call on the view model, which updates those flows and triggers
 * recomposition. The chosen order lives only in local state as an index from 0 to 4 and is passed
 * to fetchTopicStats each time. Pull-to-refresh works through a nested scroll connection on the
 * list and ends according to the view model's refresh flag.
 */
package com.lorlenor.materialengineering.history.stats

import android.app.Application
import android.util.Log
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.history.PreviousAttemptsViewModel
import com.lorlenor.materialengineering.history.PreviousAttemptsViewModelFactory
import com.lorlenor.materialengineering.models.Prefs
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import androidx.compose.ui.input.nestedscroll.nestedScroll

/**
 * The view model is a parameter so a caller can supply its own. By default it comes from a factory
 * built from the application context, so it is scoped to the current ViewModelStore owner and
 * outlives recompositions. The opt-in covers the experimental Material 3 bottom sheet and
 * pull-to-refresh APIs used below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopicsStats(
    model: PreviousAttemptsViewModel = viewModel(
        factory = PreviousAttemptsViewModelFactory(
            LocalContext.current.applicationContext as Application
        )
    )
) {
    val context = LocalContext.current
    // Each collected flow becomes Compose State read through .value. Reading it during composition
    // subscribes this function, so every new emission from the view model recomposes the screen.
    // stats holds the list given to the LazyColumn and is also tested with isEmpty to pick the
    // empty state.
    val stats = model.stats.collectAsState()
    // Read once per composition and reused for every colour choice below, so all resources switch
    // together between their dark and light variants.
    val isDarkTheme = isSystemInDarkTheme()
    val isStatsLoading = model.isStatsLoading.collectAsState()
    // Separates an empty result after a finished load from an empty list that simply has not been
    // filled yet. Only the first case shows the no-stats message.
    val isStatsLoadingDone = model.isStatsLoadingDone.collectAsState()
    // Consulted only when a pull-to-refresh has run, to decide whether the indicator can be
    // dismissed.
    val isRefreshStateLoading = model.isRefreshStateLoading.collectAsState()
    val auth = Firebase.auth
    // Controls whether the ModalBottomSheet is in composition at all. The Sort By button sets it,
    // and dismissal or an order choice clears it.
    var showBottomSheet by remember { mutableStateOf(false) }
    val bottomSheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    val prefs = Prefs(context)
    var resetScroll by remember { mutableStateOf(false) }
    // Index of the active ordering, from 0 to 4, matching the five sheet buttons in order. It uses
    // remember rather than rememberSaveable, so it returns to 0 after a configuration change. The
    // first-display effect then fetches with 0 again, even if the user had picked 3 before
    // rotating.
    val currentSortTypeState = remember { mutableStateOf(0) }
    var currentSortType by currentSortTypeState
    val selectedTopic = remember { mutableStateOf<String?>(null) }
    val db = FirebaseFirestore.getInstance()
    val user = auth.currentUser
    val userId = user?.uid


    val maxLines = remember { mutableIntStateOf(15) }

    // After an order choice sets resetScroll, the new list is shown from its top.
    val statsListState = rememberLazyListState()
    LaunchedEffect(stats.value) {
        if (resetScroll) statsListState.scrollToItem(0)
    }


    // Holds the pull distance as progress and the isRefreshing flag. The flag turns true when the
    // user pulls the list past the threshold and releases, and it stays true until endRefresh is
    // called.
    val pullRefreshState = rememberPullToRefreshState()
    val scopeRefresh = rememberCoroutineScope()

    // This branch stays in composition while isRefreshing is true, and its effect launches once
    // because the key never changes. When the flag drops back to false, the branch leaves
    // composition and the effect is cancelled, so the next pull launches a fresh one.
    if (pullRefreshState.isRefreshing) {
        LaunchedEffect(true) {
            Log.e("Refresh", "Refreshing")
            // After fetchTopicStats returns, the loading flag is read a single time. endRefresh
            // runs only if the flag is already false at that moment, because the effect does not
            // wait for later changes to it.
            model.fetchTopicStats(currentSortType)
            if (!isRefreshStateLoading.value)
                pullRefreshState.endRefresh()
        }
    }



    // Runs once when the screen first enters composition, since Unit never changes, and loads
    // stats in the current order, which is 0 at that point. Fetches with any other order come only
    // from the sheet buttons.
    LaunchedEffect(Unit) {
        model.fetchTopicStats(currentSortType)
    }

    // The sheet is composed only while showBottomSheet is true, and removing it from composition
    // is what closes it. onDismissRequest handles swipe-down and taps outside the sheet by
    // clearing the same flag.
    if (showBottomSheet) {

        // The sheet background follows the same dark or light choice as the rest of the screen.
        val containerColor = if (isDarkTheme) {
            colorResource(R.color.primary_bg_color_dark)
        } else {
            colorResource(R.color.primary_bg_color_light)
        }

        // sheetState is shared with the order buttons, which read its isVisible before hiding the
        // sheet.
        ModalBottomSheet(
            onDismissRequest = { showBottomSheet = false },
            sheetState = bottomSheetState,
            containerColor = containerColor,
            dragHandle = { BottomSheetDefaults.DragHandle() },
            content = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {


                    // All five buttons follow the same steps: set resetScroll, store their own
                    // order index (0 here), ask the view model to refetch with that index, then
                    // close the sheet. The sheet closes only when it reports itself visible. If a
                    // tap lands while it is not yet visible, showBottomSheet stays true and the
                    // sheet remains in composition.
                    Button(
                        onClick = {
                            resetScroll = true
                            currentSortType = 0
                            model.fetchTopicStats(currentSortType)
                            if (bottomSheetState.isVisible)
                                showBottomSheet = false
                        },
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 5.dp)
                            .heightIn(min = 30.dp, max = 35.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor =
                            if (isDarkTheme) colorResource(R.color.list_item_color_dark) else colorResource(
                                R.color.list_item_color_light
                            )
                        )

                    ) {
                        // Every row reads currentSortType and shows the check icon on its own
                        // index.
                        TopicsSortAllContent(currentSortTypeState)

                    }


                    // Stores order 1 (excellent) and refetches.
                    Button(
                        onClick = {
                            resetScroll = true
                            currentSortType = 1
                            model.fetchTopicStats(currentSortType)
                            if (bottomSheetState.isVisible)
                                showBottomSheet = false
                        },
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 5.dp)
                            .heightIn(min = 30.dp, max = 35.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor =
                            if (isDarkTheme) colorResource(R.color.list_item_color_dark) else colorResource(
                                R.color.list_item_color_light
                            )
                        )

                    ) {
                        TopicsSortExcellentContent(currentSortTypeState)

                    }

                    // Stores order 2 (good) and refetches.
                    Button(
                        onClick = {
                            resetScroll = true
                            currentSortType = 2
                            model.fetchTopicStats(currentSortType)
                            if (bottomSheetState.isVisible)
                                showBottomSheet = false
                        },
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 5.dp)
                            .heightIn(min = 30.dp, max = 35.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor =
                            if (isDarkTheme) colorResource(R.color.list_item_color_dark) else colorResource(
                                R.color.list_item_color_light
                            )
                        )

                    ) {
                        TopicsSortGoodContent(currentSortTypeState)

                    }


                    // Stores order 3 (average) and refetches.
                    Button(
                        onClick = {
                            resetScroll = true
                            currentSortType = 3
                            model.fetchTopicStats(currentSortType)
                            if (bottomSheetState.isVisible)
                                showBottomSheet = false
                        },
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 5.dp)
                            .heightIn(min = 30.dp, max = 35.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor =
                            if (isDarkTheme) colorResource(R.color.list_item_color_dark) else colorResource(
                                R.color.list_item_color_light
                            )
                        )

                    ) {
                        TopicsSortAverageContent(currentSortTypeState)

                    }

                    // Stores order 4 (poor) and refetches.
                    Button(
                        onClick = {
                            resetScroll = true
                            currentSortType = 4
                            model.fetchTopicStats(currentSortType)
                            if (bottomSheetState.isVisible)
                                showBottomSheet = false
                        },
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 5.dp)
                            .heightIn(min = 30.dp, max = 35.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor =
                            if (isDarkTheme) colorResource(R.color.list_item_color_dark) else colorResource(
                                R.color.list_item_color_light
                            )
                        )

                    ) {
                        TopicsSortPoorContent(currentSortTypeState)

                    }


                }
            }
        )
    }


    // Fills the screen. The column inside stacks the header, the sort control and the body from
    // the top down.
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {

                // The two equal-weight spacers split the free width evenly on both sides of the
                // title, which centres it in the row.
                Spacer(Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.topics_stats),
                    color = if (isDarkTheme) {
                        colorResource(R.color.white)
                    } else {
                        colorResource(R.color.black)
                    },
                    fontSize = 15.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                )

                Spacer(Modifier.weight(1f))

            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {

                // Only opens the sheet. The order itself changes inside the sheet, and width is
                // held between 120 and 150 dp so the label fits.
                Button(
                    onClick = { showBottomSheet = true },
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical =0.dp)
                        .heightIn(min = 30.dp, max = 35.dp)
                        .widthIn(min = 120.dp, max = 150.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor =
                        if (isDarkTheme) colorResource(R.color.list_item_color_dark) else colorResource(
                            R.color.list_item_color_light
                        )
                    ),
                    content = TopicsStatsSortControls.sortButtonContent
                )

            }

            // The body has three mutually exclusive states, checked in order. Loading wins over
            // everything, then a finished load with an empty list, and anything else shows the
            // list. An empty list with neither flag set therefore falls through to the list branch
            // and shows only the pull area.
            if (isStatsLoading.value) {

                Row(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The spacers centre the spinner horizontally, while fillMaxSize with
                    // CenterVertically centres it in the remaining height.
                    Spacer(Modifier.weight(1f))

                    Box(
                        modifier = Modifier
                    ) {

                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = if (isDarkTheme) colorResource(R.color.app_yellow_color_dark) else colorResource(
                                R.color.app_yellow_color_light
                            )
                        )

                    }

                    Spacer(Modifier.weight(1f))
                }


            }
            else if (isStatsLoadingDone.value && stats.value.isEmpty()) {
                // The empty state uses the same centring as the spinner, with an icon stacked
                // above the message.
                Row(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Spacer(Modifier.weight(1f))
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {

                        // The padding sits inside the 56 dp size, so the drawn glyph is smaller.
                        // 56 minus 10 end padding leaves 46 dp of width, and 56 minus 15 bottom
                        // padding leaves 41 dp of height.
                        Icon(
                            painter = painterResource(id = R.drawable.round_cloud_off_24),
                            contentDescription = "Details icon",
                            modifier = Modifier
                                .size(56.dp)
                                .padding(
                                    end = 10.dp,
                                    bottom = 15.dp
                                ),
                            tint = if (isDarkTheme) colorResource(R.color.gray_color_dark) else colorResource(
                                R.color.gray_color_light
                            )
                        )

                        // Horizontal padding keeps a long message from touching the screen edges
                        // when it wraps, and TextAlign.Center keeps the wrapped lines centred
                        // under the icon.
                        Text(
                            text = stringResource(R.string.no_stats_text),
                            modifier = Modifier
                                .padding(horizontal = 10.dp, vertical = 0.dp),
                            color = if (isDarkTheme) {
                                colorResource(R.color.gray_color_dark)
                            } else {
                                colorResource(R.color.gray_color_light)
                            },
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                            textAlign = TextAlign.Center
                        )
                    }

                    Spacer(Modifier.weight(1f))
                }
            } else {


                // Pull-to-refresh exists only in this branch. The nested scroll connection
                // receives the LazyColumn's leftover scroll at its top edge, turns a downward pull
                // into progress, and sets isRefreshing on release past the threshold.
                Box(
                    modifier = Modifier
                        .nestedScroll(pullRefreshState.nestedScrollConnection)

                ) {
                    // No key is given, so items are identified by position, and each stat is
                    // rendered by StatListItem. A new order from fetchTopicStats replaces the
                    // list and recomposes it in place.
                    LazyColumn(

                        modifier = Modifier.padding(horizontal = 0.dp, vertical = 2.dp),
                        state = statsListState,
                        content = {
                            items(stats.value) { stat ->
                                StatListItem(stat)
                            }
                        })

                    // The indicator is drawn only while the user is pulling (progress above 0) or
                    // a refresh is running, so it otherwise adds nothing on top of the list. It is
                    // aligned to the top centre over the list.
                    if (pullRefreshState.progress > 0 ||
                        pullRefreshState.isRefreshing
                    )
                        PullToRefreshContainer(
                            modifier = Modifier.align(Alignment.TopCenter),
                            state = pullRefreshState
                        )
                }

            }

        }


    }


}
