/*
 * Shows the current user's past quiz attempts for one topic as a paged, pull-to-refresh list
 * backed by Firestore. onCreate reads the topic from the launching intent and hands it to
 * TopicScaffold, and StatsDetailContentView builds a query filtered by user id, active flag and
 * topic. It passes that query to StatsDetailViewModel for the first fetch, for each further page
 * and for refresh. The view model exposes the attempts and three loading flags as flows that the
 * composable collects to choose between a spinner, an empty message and the list. The list's
 * LazyListState is shared by the load-more trigger and the scroll reset, and New Attempt opens
 * GamePlayActivity with the same topic extra.
 */
package com.lorlenor.materialengineering.history.stats

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.gameplay.GamePlayActivity
import com.lorlenor.materialengineering.history.AttemptListItem
import com.lorlenor.materialengineering.models.Prefs
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.ui.theme.PowerElectronicsTheme
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

/**
 * The view model comes from viewModels(), so it is scoped to this activity and survives
 * configuration changes while the composable re-collects its flows.
 */
class StatDetailActivity : ComponentActivity() {
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     * StatsDetailContentView reads Firebase.auth itself rather than this field.
     */
    private lateinit var auth: FirebaseAuth
    private val statsDetailViewModel: StatsDetailViewModel by viewModels()

    val TAG = "SignIn"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the API requires, and before setContent installs the UI.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Initialize Firebase Auth
        auth = Firebase.auth

        // overrideActivityTransition exists only from API 34, so older devices keep the system's
        // default opening animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        }

        // The typed getParcelableExtra overload needs API 33, and older devices use the untyped
        // one. Both give null when the extra is missing, and a null topic is passed on unchanged.
        val selectedTopic = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra( "selectedTopic", Topic::class.java)
        }else{
            intent.getParcelableExtra( "selectedTopic")
        }

        // Edge-to-edge lets content draw under the system bars, which is why the main Column below
        // applies statusBarsPadding.
        enableEdgeToEdge()
        setContent {
            PowerElectronicsTheme{
                // The activity passes itself along with the possibly null topic.
                TopicScaffold( this, selectedTopic)
            }
        }
    }



    override fun finish() {
        // The close transition override is applied after super.finish, again only on API 34 and
        // above.
        super.finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        }
    }


    /**
     * OptIn is needed because the Material3 pull-to-refresh APIs are experimental. On first
     * composition the view model fetches the first page, and later pages load when the list nears
     * its end. A pull gesture triggers a refresh, and each change to the attempts list runs the
     * scroll reset.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun StatsDetailContentView(topic: Topic, modifier: Modifier = Modifier) {
        // collectAsState recomposes this function whenever the view model emits a new list or flag
        // value.
        val statsList by statsDetailViewModel.attempts.collectAsState()
        val isAttemptsLoading by statsDetailViewModel.isAttemptsLoading.collectAsState()
        val isAttemptsLoadingDone by statsDetailViewModel.isAttemptsLoadingDone.collectAsState()
        val isRefreshAttemptsLoading by statsDetailViewModel.isRefreshAttemptsLoading.collectAsState()

        val context = LocalContext.current
        val auth = Firebase.auth
        val firestore = remember { mutableStateOf(false) }

        // The query is rebuilt on every recomposition, but each LaunchedEffect keeps the instance
        // it captured when it last started. Combining equality filters with orderBy on createdAt
        // needs a Firestore composite index. With no signed-in user the uid is null, so the filter
        // matches documents whose userId is null.
        val db = FirebaseFirestore.getInstance()
        //Current user
        val currentUser = auth.currentUser

        // Query for the user's active attempts on this topic, newest first
        val statsQuery =
            db.collection("All_Apps")
                .document("Material_Engineering_Quiz")
                .collection("Attempts")
                .whereEqualTo("userId", currentUser?.uid)
                .whereEqualTo("active", true)
                .whereEqualTo("topicId", topic.id)
                .orderBy("createdAt", Query.Direction.DESCENDING)

        val PAGE_SIZE = 15
        var pageSize by remember { mutableIntStateOf(PAGE_SIZE) }

        //Refresh state
        val state = rememberPullToRefreshState()

        //Refresh logic
        if (state.isRefreshing) {

            // With a constant key, the effect starts each time this branch enters composition,
            // that is whenever a pull sets isRefreshing. It is cancelled if the branch leaves
            // composition.
            LaunchedEffect(true) {
                Log.e("Refresh", "Refreshing")
                statsDetailViewModel.refreshAttempts(statsQuery)

                if (!isRefreshAttemptsLoading) {
                    state.endRefresh()
                }
            }
        }

        val statsListState = rememberLazyListState()
        // This scope is bound to the composition and is cancelled when the screen leaves. The
        // scroll reset runs through it.
        val coroutineScope = rememberCoroutineScope()

        // A new Prefs is built with the current context on every recomposition.
        val prefs = Prefs(context)
        // loadMore clears this flag before asking for another page. The flag is handed, together
        // with the list state, to resetScrollEffect each time the list changes.
        var resetScroll = remember {mutableStateOf(false) }

        var userSortPreference = remember { mutableStateOf(prefs.userSortType) }

        var historyToastMessage by remember { mutableStateOf<String?>(null) }
        val coroutineContext = rememberCoroutineScope()

        // Load the next page of attempts
        val loadMore = {
            resetScroll.value = false
            statsDetailViewModel.loadMoreAttempts(statsQuery)
        }
        // derivedStateOf is recalculated on layout changes but notifies readers only when the
        // boolean flips. For example, with 15 items the threshold is 15 - 5 = 10, so a last
        // visible index of 9 gives false and 10 gives true. An empty list has no visible items and
        // stays false.
        val shouldLoadMore = remember {
            derivedStateOf {
                val lastVisibleItem = statsListState.layoutInfo.visibleItemsInfo.lastOrNull()
                lastVisibleItem != null && lastVisibleItem.index >= statsListState.layoutInfo.totalItemsCount - 5
            }
        }

        // Load more attempts when near the end of the list
        LaunchedEffect(shouldLoadMore.value) {
            // Keyed on the boolean, the effect restarts only when it flips, not on every scroll
            // frame. loadMoreIfNeeded takes the derived state and the loader, and its result is
            // invoked with this effect's coroutine scope.
            loadMoreIfNeeded(shouldLoadMore, loadMore)(this)
        }


        // The Unit key runs this fetch once, when the composable enters composition, and it is not
        // repeated on recomposition.
        LaunchedEffect(Unit) {
            statsDetailViewModel.fetchAttempts(statsQuery)
        }

        // Sync the scroll position when the attempts list changes
        LaunchedEffect(statsList) {
            // The key is compared by equality, so this restarts only when a different list value
            // arrives. Any run still in progress is cancelled first.
            coroutineScope.resetScrollEffect(statsListState, resetScroll)
        }

        //Main content
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(if (isSystemInDarkTheme()) R.color.primary_bg_color_dark else R.color.primary_bg_color_light))
                .statusBarsPadding(),
        ) {
            // The header row holds the back icon, the title, and the New Attempt button pushed to
            // the right.
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter= painterResource(R.drawable.round_arrow_back_24),
                    contentDescription = "Back",
                    Modifier
                        .size(32.dp)
                        .padding(start = 10.dp)
                        .clickable {
                            // This calls the activity's overridden finish, so leaving through the
                            // icon also applies the closing transition on API 34 and above.
                            finish()
                        },
                    tint = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
                )

                Text(
                    text = stringResource(R.string.previous_attempts),
                    modifier = Modifier.padding(
                        horizontal = 10.dp,
                        vertical = 0.dp
                    ),
                    color = colorResource(if (isSystemInDarkTheme()) R.color.white else R.color.black),
                    fontSize = 17.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                )

                // The weighted Spacer takes up the remaining width, pushing the button to the end
                // of the row.
                Spacer(modifier = Modifier.weight(1f))
                // Each tap starts a new GamePlayActivity with the topic under the same
                // "selectedTopic" key this activity reads. This screen stays on the back stack
                // underneath it.
                OutlinedButton(
                    onClick = {
                        val i = Intent(context, GamePlayActivity::class.java)
                        i.putExtra("selectedTopic", topic)
                        context.startActivity(i)
                    },
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 10.dp)
                        .heightIn(min = 28.dp, max = 35.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.Transparent,  // Background color of the button when enabled
                        contentColor = colorResource(R.color.main_blue_color),  // Content color (text/icon)
                        disabledContainerColor = Color.Transparent,  // Background color when disabled
                        disabledContentColor = Color.Gray  // Content color when disabled
                    ),
                    border = BorderStroke(1.dp, colorResource(R.color.main_blue_color))

                ) {
                    Text(text = "New Attempt",
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
                        fontSize = 12.sp,
                        color = colorResource(R.color.main_blue_color),
                        lineHeight = 8.sp
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The dimension's dp number is reused as an sp value, so a 14dp resource becomes
                // 14.sp and follows the user's font scale.
                Text(
                    text = "Topic: ${topic.title}",
                    modifier = Modifier.padding(
                        start = 10.dp,
                        top = 0.dp,
                        end = 10.dp,
                        bottom = 0.dp
                    ),
                    color = colorResource(if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light),
                    fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = 10.dp,
                        top = 0.dp,
                        end = 10.dp,
                        bottom = 0.dp
                    ),
            ) {
                // Loading takes priority over everything else. The empty message appears only once
                // loading is done, and every other state falls through to the list.
                if (isAttemptsLoading) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Matching weighted Spacers on both sides center the spinner horizontally
                        // inside the full-size Row.
                        Spacer(modifier = Modifier.weight(1f))

                        Box {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center),
                                color = colorResource(if (isSystemInDarkTheme()) R.color.app_yellow_color_dark else R.color.app_yellow_color_light),
                            )
                        }

                        Spacer(modifier = Modifier.weight(1f))
                    }
                } else {
                    // The empty message needs the done flag. An empty list before the first fetch
                    // has started or finished therefore falls into the list branch and shows an
                    // empty LazyColumn instead. Pull to refresh exists only in that branch, so it
                    // is unavailable on the loading and empty screens.
                    if (isAttemptsLoadingDone && statsList.isEmpty()) {
                        Row(
                            modifier = Modifier
                                .fillMaxSize(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Spacer(modifier = Modifier.weight(1f))

                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.round_cloud_off_24),
                                    contentDescription = "Details icon",
                                    modifier = Modifier
                                        .size(56.dp)
                                        .padding(
                                            start = 0.dp,
                                            top = 0.dp,
                                            end = 10.dp,
                                            bottom = 15.dp
                                        ),
                                    tint = colorResource(if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light),
                                )

                                Text(
                                    text = stringResource(R.string.no_attempts),
                                    modifier = Modifier.padding(
                                        horizontal = 10.dp,
                                        vertical = 0.dp
                                    ),
                                    color = colorResource(if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light),
                                    fontSize = 14.sp,
                                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                                    textAlign = TextAlign.Center
                                )
                            }

                            Spacer(modifier = Modifier.weight(1f))
                        }
                    } else {
                        //Add pull to refresh in here

                        Box(modifier = Modifier.nestedScroll(state.nestedScrollConnection)) {
                            // Shares statsListState with shouldLoadMore and resetScrollEffect, so
                            // paging and scroll restoring both read this list's layout.
                            LazyColumn(
                                modifier = Modifier.padding(horizontal = 0.dp, vertical = 2.dp),
                                state = statsListState
                            ) {
                                // Each row opens the attempt detail on a tap.
                                items(statsList) { attempt ->
                                    AttemptListItem(
                                        attempt,
                                        NoOpAction
                                    )

                                }
                            }

                            // Show the refresh indicator while pulling or refreshing
                            if (state.progress > 0 || state.isRefreshing) {
                                // The indicator is composed only while the user is pulling
                                // (progress above zero) or a refresh is running, and it is drawn
                                // at the top center over the list.
                                PullToRefreshContainer(
                                    modifier = Modifier.align(Alignment.TopCenter),
                                    state = state,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
