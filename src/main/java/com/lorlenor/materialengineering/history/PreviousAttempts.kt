/*
 * Renders a screen listing previous attempts held in PreviousAttemptsViewModel's state flows; this
 * composable only observes those flows and calls the model's methods. The first composition calls
 * fetchAttempts, scrolling near the list's end calls loadMoreAttempts, and a pull gesture calls
 * refreshAttempts. Choosing a sort option in a bottom sheet stores the key in Prefs and then calls
 * fetchAttempts again. The resetScroll flag links these paths: sort choices set it, bottom-reached
 * loads clear it, and each change of the attempts list passes it to PreviousAttemptsScrollReset.
 * Three loading flags choose between a spinner, an empty-state message and the scrollable list.
 */
package com.lorlenor.materialengineering.history

import android.app.Application
import android.util.Log
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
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
import com.lorlenor.materialengineering.models.Prefs
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch

/**
 * The opt-in is needed because ModalBottomSheet, its sheet state and the pull-to-refresh state and
 * container are experimental Material 3 APIs. viewModel() keeps one instance per
 * ViewModelStoreOwner, so the factory built with the Application context only creates a model when
 * none exists for that owner yet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PreviousAttempts(
    model: PreviousAttemptsViewModel = viewModel(
        factory = PreviousAttemptsViewModelFactory(
            LocalContext.current.applicationContext as Application
        )
    )
) {
    // Each flow is collected as Compose state, so any new emission recomposes the screen and
    // re-evaluates the content branch chosen further down.
    val attempts by model.attempts.collectAsState()
    val isDarkMode = isSystemInDarkTheme()

    // isAttemptsLoading selects the spinner. isAttemptsLoadingDone, together with an empty list,
    // selects the no-attempts message. Every other combination draws the list branch, even when
    // the list is still empty.
    val isAttemptsLoading by model.isAttemptsLoading.collectAsState()
    val isAttemptsLoadingDone by model.isAttemptsLoadingDone.collectAsState()
    // The pull-to-refresh effect reads this to decide whether it ends the refresh indicator.
    val isRefreshAttemptsLoading by model.isRefreshAttemptsLoading.collectAsState()

    val context = LocalContext.current
    val auth = Firebase.auth

    // Sort options bottom sheet
    var showBottomSheet by remember { mutableStateOf(false) }
    // Each sort button checks this state's isVisible flag before it closes the sheet.
    val bottomSheetState = rememberModalBottomSheetState()
    // This remembered scope runs the scroll coroutine. A LaunchedEffect's scope is cancelled when
    // the effect's key changes, but this one is cancelled only when the composable leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()

    // A new Prefs is built on every recomposition. The sort buttons read and write its
    // userSortType directly.
    val prefs = Prefs(context)
    // A sort choice sets this to true and a bottom-reached load sets it to false.
    // PreviousAttemptsScrollReset receives whatever value it holds when the attempts list changes.
    val resetScrollState = remember { mutableStateOf(false) }
    var resetScroll by resetScrollState
    // The stored sort type seeds this only once, because remember keeps the state. After that, the
    // sort buttons update it together with the preference, so the selected row shows its check
    // icon.
    val currentSortTypeState = remember { mutableStateOf(prefs.userSortType) }
    var currentSortType: String by currentSortTypeState
    var profileImagePath: String? by remember { mutableStateOf(null) }

    val firestore = FirebaseFirestore.getInstance()

    val currentUserId = auth.currentUser?.uid ?: ""

    val batchSize = 15
    var limit: Int by remember { mutableIntStateOf(batchSize) }

    // This state owns both the drag progress and the isRefreshing flag. Its nestedScrollConnection
    // is attached only in the list branch, so pull gestures are picked up only while the list is
    // shown.
    val pullRefreshState = rememberPullToRefreshState()

    val refreshScope = rememberCoroutineScope()

    // Pull-to-refresh handling
    if (pullRefreshState.isRefreshing) {
        // The effect sits inside the isRefreshing check. It enters composition when a refresh
        // starts and leaves when the refresh ends, so it runs once per pull; the constant key true
        // never restarts it within that span.
        LaunchedEffect(true) {
            Log.e("Refresh", "Refreshing")
            // refreshAttempts is called inside the effect's coroutine, and the check below runs
            // only after that call returns.
            model.refreshAttempts()
            // The indicator is ended here only if the refresh-loading flag reads false at this
            // moment. When the flag reads true, this effect does not call endRefresh.
            if (!isRefreshAttemptsLoading) {
                pullRefreshState.endRefresh()
            }
        }
    }

    // The LazyColumn and the load-more check share this state, and it is also handed to
    // PreviousAttemptsScrollReset.
    val listState = rememberLazyListState()
    // resetScroll is cleared before the next page is requested. The attempts change caused by that
    // load therefore passes false to PreviousAttemptsScrollReset.
    val onBottomReached = {
        resetScroll = false
        model.loadMoreAttempts()
    }
    // True once the last visible item is within 5 items of the end of the list
    val shouldLoadMore = remember {
        // derivedStateOf re-reads the layout info as the list scrolls but notifies readers only
        // when the Boolean result flips. This keeps the effect below from restarting on every
        // scroll frame.
        derivedStateOf {
            val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // Example: with 15 items loaded, the check becomes true once index 10 is the last
            // visible item, since 10 >= 15 - 5. An empty list has no visible items, so lastOrNull
            // gives null and the result is false. With 5 items or fewer, any visible item
            // satisfies the check.
            lastVisibleItem?.index != null && lastVisibleItem.index >= listState.layoutInfo.totalItemsCount - 5
        }
    }

    // The effect is keyed on the Boolean, so it relaunches only when the value changes.
    // loadMoreAttempts fires on each false-to-true transition, or at first composition if the
    // value is already true. It does not fire repeatedly while the user stays near the end.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) {
            onBottomReached()
        }
    }

    // This runs once when the screen enters composition. The Unit key never changes, so
    // recompositions do not repeat the fetch.
    LaunchedEffect(Unit) {
        model.fetchAttempts()
    }

    // The effect restarts whenever the attempts value changes by equality, which includes sorts,
    // refreshes and page loads.
    LaunchedEffect(key1 = attempts) {
        coroutineScope.launch {
            // resetScroll is read when this coroutine starts, so whichever of a sort choice or a
            // load-more set it last decides the value passed.
            PreviousAttemptsScrollReset(
                listState,
                resetScrollState
            )
        }
    }

    // The sheet appears and disappears by entering and leaving composition through
    // showBottomSheet. The Sort button sets the flag and a dismiss request clears it.
    if (showBottomSheet) {
        ModalBottomSheet(
            onDismissRequest = { showBottomSheet = false },
            sheetState = bottomSheetState,
            containerColor = colorResource(if (isDarkMode) R.color.primary_bg_color_dark else R.color.primary_bg_color_light),
            dragHandle = { BottomSheetDefaults.DragHandle() }
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Every sort button follows the same order: set resetScroll, store the key in
                // Prefs, mirror the key into currentSortType, call fetchAttempts, then close the
                // sheet. The preference is written before the fetch call, so anything that reads
                // userSortType during that call sees the new key.
                Button(
                    onClick = {
                        resetScroll = true
                        prefs.userSortType = "DATE_UP"
                        currentSortType = prefs.userSortType
                        model.fetchAttempts()
                        if (bottomSheetState.isVisible) {
                            // Closing drops the sheet from composition instead of animating
                            // bottomSheetState. When the sheet is not visible, the flag is left
                            // unchanged.
                            showBottomSheet = false
                        }
                    },
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 5.dp)
                        .heightIn(30.dp, 35.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(if (isDarkMode) R.color.list_item_color_dark else R.color.list_item_color_light),
                    ),
                ) {
                    // Each key is a plain string literal repeated in the row's check. A key must
                    // be spelled the same in both places for its row to show the check icon
                    // when selected.
                    SortOptionDateLatest(currentSortTypeState)
                }
                // This button follows the same sequence as the one above, using the key DATE_DOWN.
                Button(
                    onClick = {
                        resetScroll = true
                        prefs.userSortType = "DATE_DOWN"
                        currentSortType = prefs.userSortType
                        model.fetchAttempts()
                        if (bottomSheetState.isVisible) {
                            showBottomSheet = false
                        }
                    },
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 5.dp)
                        .heightIn(30.dp, 35.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(if (isDarkMode) R.color.list_item_color_dark else R.color.list_item_color_light),
                    ),
                ) {
                    SortOptionDateOldest(currentSortTypeState)
                }
                // This button follows the same sequence, using the key SCORE_UP.
                Button(
                    onClick = {
                        resetScroll = true
                        prefs.userSortType = "SCORE_UP"
                        currentSortType = prefs.userSortType
                        model.fetchAttempts()
                        if (bottomSheetState.isVisible) {
                            showBottomSheet = false
                        }
                    },
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 5.dp)
                        .heightIn(30.dp, 35.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(if (isDarkMode) R.color.list_item_color_dark else R.color.list_item_color_light),
                    ),
                ) {
                    PreviousAttemptsButtonScoreUp(currentSortTypeState)(this)
                }
                // This button follows the same sequence, using the key SCORE_DOWN.
                Button(
                    onClick = {
                        resetScroll = true
                        prefs.userSortType = "SCORE_DOWN"
                        currentSortType = prefs.userSortType
                        model.fetchAttempts()
                        if (bottomSheetState.isVisible) {
                            showBottomSheet = false
                        }
                    },
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 5.dp)
                        .heightIn(30.dp, 35.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(if (isDarkMode) R.color.list_item_color_dark else R.color.list_item_color_light),
                    ),
                ) {
                    PreviousAttemptsButtonScoreDown(currentSortTypeState)(this)
                }
                // TIME_SHORT is paired with the shortest-first row here, and TIME_LONG with the
                // longest-first row below. Only these literals tie each key to its label.
                Button(
                    onClick = {
                        resetScroll = true
                        prefs.userSortType = "TIME_SHORT"
                        currentSortType = prefs.userSortType
                        model.fetchAttempts()
                        if (bottomSheetState.isVisible) {
                            showBottomSheet = false
                        }
                    },
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 5.dp)
                        .heightIn(30.dp, 35.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(if (isDarkMode) R.color.list_item_color_dark else R.color.list_item_color_light),
                    ),
                ) {
                    SortOptionTimeShortest(currentSortTypeState)
                }
                Button(
                    onClick = {
                        resetScroll = true
                        prefs.userSortType = "TIME_LONG"
                        currentSortType = prefs.userSortType
                        model.fetchAttempts()
                        if (bottomSheetState.isVisible) {
                            showBottomSheet = false
                        }
                    },
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 5.dp)
                        .heightIn(30.dp, 35.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(if (isDarkMode) R.color.list_item_color_dark else R.color.list_item_color_light),
                    ),
                ) {
                    SortOptionTimeLongest(currentSortTypeState)
                }
            }
        }
    }

    // The outer Box fills the screen. The Column inside stacks the title row, the Sort row and one
    // of the three content states.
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
            // Two weighted spacers split the free width equally, which centres the title text.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                Spacer(
                    modifier = Modifier
                        .weight(1f)
                )
                Text(
                    text = stringResource(id = R.string.previous_attempts),
                    color = colorResource(id = if (isDarkMode) R.color.white else R.color.black),
                    fontSize = 15.sp,
                    fontFamily = FontFamily(
                        Font(R.font.sf_pro_rounded_medium)
                    ),
                )
                Spacer(
                    modifier = Modifier
                        .weight(1f)
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Opening the sheet only sets showBottomSheet; the sorting itself happens in the
                // sheet's buttons.
                Button(
                    onClick = {
                        showBottomSheet = true
                    },
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 0.dp)
                        .heightIn(30.dp, 35.dp)
                        .widthIn(120.dp, 150.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(if (isDarkMode) R.color.list_item_color_dark else R.color.list_item_color_light),
                    ),
                    content = PreviousAttemptsSortControls.sortButtonContent
                )
            }
            // The spinner branch takes priority. While isAttemptsLoading is true, neither the
            // empty message nor the list is drawn, even if attempts already holds items.
            if (isAttemptsLoading) {
                //Show a progress bar
                Row(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The weighted spacers on both sides centre the spinner horizontally, and the
                    // fill-size Row centres it vertically.
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                    )
                    Box {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.Center),
                            color = colorResource(id = if (isDarkMode) R.color.app_yellow_color_dark else R.color.app_yellow_color_light)
                        )
                    }
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                    )
                }
            } else if (isAttemptsLoadingDone && attempts.isEmpty()) {
                // The empty message appears only after loading has finished with no attempts.
                // Before that, an empty list falls through to the list branch.
                Row(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                    )
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The uneven end and bottom padding shrinks the drawn icon inside its 56
                        // dp box and pushes it away from the text below.
                        Icon(
                            painter = painterResource(id = R.drawable.round_cloud_off_24),
                            contentDescription = "Details icon",
                            modifier = Modifier
                                .size(56.dp)
                                .padding(
                                    start = 0.dp,
                                    top = 0.dp,
                                    end = 10.dp,
                                    bottom = 15.dp
                                ),
                            tint = colorResource(id = if (isDarkMode) R.color.gray_color_dark else R.color.gray_color_light)
                        )
                        Text(
                            text = stringResource(id = R.string.no_attempts),
                            modifier = Modifier
                                .padding(
                                    horizontal = 10.dp,
                                    vertical = 0.dp
                                ),
                            color = colorResource(id = if (isDarkMode) R.color.gray_color_dark else R.color.gray_color_light),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(
                                Font(R.font.sf_pro_rounded_regular)
                            ),
                            textAlign = TextAlign.Center
                        )
                    }
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                    )
                }
            } else {
                // nestedScroll forwards unconsumed scroll from the LazyColumn to the
                // pull-to-refresh state. That is how an overscroll at the top becomes drag
                // progress and sets isRefreshing.
                Box(
                    modifier = Modifier.nestedScroll(pullRefreshState.nestedScrollConnection)
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 2.dp),
                        state = listState
                    ) {
                        // Items have no key, so the list tracks them by position, and after a
                        // re-sort each slot is reused by index.
                        items(attempts) { attempt ->
                            AttemptListItem(
                                attempt = attempt,
                                onAttemptClick = PreviousAttemptsNoOp,
                            )
                        }
                    }
                    // The container is composed only while the user is pulling or a refresh is
                    // running, so nothing covers the list when idle. align places it at the top
                    // centre of the Box, above the list.
                    if (pullRefreshState.progress > 0 || pullRefreshState.isRefreshing) {
                        PullToRefreshContainer(
                            state = pullRefreshState,
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                        )
                    }
                }
            }
        }
    }
}
