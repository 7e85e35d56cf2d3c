/*
 * Shows the detail screen for one study topic. The activity reads a Topic from its launch intent
 * and passes it to the Compose content. The content asks StudyDetailViewModel to fetch that
 * topic's detail and collects the view model's loading, error and detail flows, which decide
 * whether the scrolling middle area shows a spinner, an error message, or the title and markdown
 * description. A header row offers back, which finishes the activity, and share, which sends a
 * plain-text summary through the system chooser. A weighted bottom area holds a banner ad, and the
 * Mobile Ads SDK is started in onCreate before the content is set.
 */
package com.lorlenor.materialengineering.study

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.admob_ads.BannerAdView
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.ui.theme.PowerElectronicsTheme
import com.google.android.gms.ads.MobileAds
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import dev.jeziellago.compose.markdowntext.MarkdownText

/**
 * Activity hosting the topic detail screen; the composable below is a member so it can read the
 * activity-scoped view model directly instead of taking its state as parameters.
 */
class TopicStudyDetailActivity : ComponentActivity() {
    val TAG = "AnswerDetailsActivity"
    private lateinit var auth: FirebaseAuth
    /**
     * Created on first access through viewModels(), so it belongs to this activity's
     * ViewModelStore and survives configuration changes together with whatever detail it has
     * loaded.
     */
    private val answerDetailsViewModel: StudyDetailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen runs before super.onCreate, as the splash screen API requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Starts the Mobile Ads SDK with an empty completion callback; nothing here waits for it,
        // so the content, including the banner, is set right after this call returns.
        MobileAds.initialize(this) {}

        auth = Firebase.auth
        // From API 33 (TIRAMISU) the typed getParcelableExtra overload is used, while older
        // releases use the deprecated untyped form; both give null when the intent lacks a
        // "selectedTopic" extra, and that null Topic is passed on, so the content then starts no
        // fetch.
        val selectedTopic = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra<Topic>("selectedTopic", Topic::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("selectedTopic")
        }

        // Draws behind the system bars; the Scaffold's inner padding, applied by the content
        // column, keeps the header and the banner clear of the status and navigation bars.
        enableEdgeToEdge()

        setContent {
            PowerElectronicsTheme {
                // Receives the description the content reports through onAnswerDescription;
                // remember keeps this holder across recompositions of the setContent block.
                val selectedAnswerDescription = remember {
                    mutableStateOf("")
                }

                Scaffold(
                    modifier = Modifier
                        .fillMaxSize()

                ) { innerPadding ->
                    StudyDetailsContentView(
                        selectedTopic,
                        Modifier
                            .padding(innerPadding),
                        onAnswerDescription = { value -> selectedAnswerDescription.value = value })
                }
            }
        }
    }

    /**
     * Builds the whole screen for one topic. Results of fetchAnswerDetail reach the UI only
     * through the view model's flows collected below, which recompose this function, not through a
     * return value; the topic parameter supplies both the fetch key and the displayed title.
     */
    @Composable
    fun StudyDetailsContentView(
        topic: Topic?,
        modifier: Modifier = Modifier,
        onAnswerDescription: (String) -> Unit = {}
    ) {
        val user = Firebase.auth.currentUser
        val db = FirebaseFirestore.getInstance()
        // collectAsState turns each view model flow into Compose state, so any new emission
        // recomposes this function; the middle column checks isLoading first, then errorLoading,
        // then topicDetail.
        val isLoading by answerDetailsViewModel.isAnswerDetailLoading.collectAsState()
        val isLoadingDone by answerDetailsViewModel.isAnswerDetailLoadingDone.collectAsState()
        val isLoadingAvailable by answerDetailsViewModel.isAnswerDetailAvailable.collectAsState()
        val topicDetail by answerDetailsViewModel.answerDetail.collectAsState()
        val errorLoading by answerDetailsViewModel.loadingError.collectAsState()
        val context = LocalContext.current
        // The store listing address ends with the package name read from the context at runtime.
        val appUrl = "https://play.google.com/store/apps/details?id=" + context.packageName

        var shareText = remember {
            mutableStateOf(
                topic?.title + ":\n " + topicDetail?.description + " \n Get the app from here for more and quizzes on Material Engineering\n\nAndroid:" + appUrl + "\n\niPhone:" + "https://apps.apple.com/us/app/material-engineering/id0000000000"
            )
        }
        val scrollState = rememberScrollState()

        // Keyed on topic, the fetch runs when this composable first enters composition and again
        // only if a different topic is passed; recompositions caused by the loading flows do not
        // restart it. A null topic launches nothing, so the flows keep whatever values the view
        // model starts with.
        LaunchedEffect(topic) {
            topic?.let {
                answerDetailsViewModel.fetchAnswerDetail(it)
            }
        }

        Column(
            modifier = modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The Spacer with weight 1f takes all leftover width in this row, which keeps the back
            // icon and title at the start and pushes the share icon to the end.
            Row(
                modifier = Modifier
                    .padding(
                        vertical = 0.dp
                    )
                    .padding(start = 10.dp, end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping this icon calls finish(), which closes the activity and returns to
                // whatever launched it; like the other icons and text, its color follows the
                // system dark setting, white in dark mode and black otherwise.
                Icon(
                    painter = painterResource(R.drawable.round_arrow_back_24),
                    contentDescription = "Back",
                    modifier = Modifier
                        .size(24.dp)
                        .padding(start = 0.dp)
                        .clickable {
                            finish()
                        },
                    tint = colorResource(
                        id = if (isSystemInDarkTheme()) R.color.white else R.color.black
                    )
                )

                Text(
                    text = stringResource(R.string.details_str),
                    modifier = Modifier.padding(
                        horizontal = 10.dp,
                        vertical = 0.dp
                    ),
                    color = colorResource(
                        id = if (isSystemInDarkTheme()) R.color.white else R.color.black
                    ),
                    fontSize = 18.sp,
                    fontFamily = FontFamily(
                        Font(R.font.sf_pro_rounded_medium)
                    )
                )

                Spacer(modifier = Modifier.weight(1f))

                Icon(
                    imageVector = Icons.Filled.Share,
                    contentDescription = "Share",
                    modifier = Modifier
                        .size(24.dp)
                        .padding(end = 0.dp)
                        .clickable {
                            // Built at tap time so it holds the description loaded by then; a null
                            // topic or detail is left out as an empty string.
                            val topicText =
                                (topic?.title ?: "") + ":\n " + (topicDetail?.description ?: "") + " \n Get the app from here for more and quizzes on Material Engineering\n\nAndroid:" + appUrl + "\n\niPhone:" + "https://apps.apple.com/us/app/material-engineering/id0000000000"
                            // ACTION_SEND with type text/plain lets any app that accepts plain
                            // text receive the summary; wrapping it in createChooser with a null
                            // title makes the system show the app picker on each tap.
                            val intent = Intent().apply {
                                action = Intent.ACTION_SEND
                                putExtra(Intent.EXTRA_TEXT, topicText)
                                type = "text/plain"
                            }
                            context.startActivity(
                                Intent.createChooser(
                                    intent, null
                                )
                            )
                        },
                    tint = colorResource(
                        id = if (isSystemInDarkTheme()) R.color.white else R.color.black
                    )
                )
            }

            // Weighted 7f against the ad area's 1f, this column gets seven eighths of the height
            // left after the header is measured, e.g. 800 dp left gives 700 dp here and 100 dp to
            // the ad area; its own verticalScroll lets a long description scroll inside that
            // share.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(7f)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The branch order matters: while loading, only the spinner shows, even if an
                // earlier error or detail is still held; a non-empty errorLoading shows the error,
                // and only otherwise is the detail drawn.
                if (isLoading) {
                    CircularProgressIndicator(
                        color = colorResource(
                            id = if (isSystemInDarkTheme()) R.color.app_yellow_color_dark
                            else R.color.app_yellow_color_light
                        )
                    )
                } else if (errorLoading != "") {
                    Text(
                        text = "Error: $errorLoading",
                        modifier = Modifier.padding(16.dp),
                        color = colorResource(id = R.color.app_red_color)
                    )
                } else {
                    // When no detail has arrived, e.g. a finished load that left the detail null,
                    // "nothing here" is reported upward; the callback runs on each recomposition
                    // that reaches this branch.
                    val description = topicDetail?.description ?: "nothing here"
                    onAnswerDescription(description)

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 5.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // dimensionResource gives a Dp whose raw number is reused as sp, so a
                        // dimen of 14dp becomes 14sp text that also scales with the user's font
                        // size setting.
                        Text(
                            text = topic?.title ?: "",
                            color = colorResource(
                                id = if (isSystemInDarkTheme()) R.color.gray_color_dark
                                else R.color.gray_color_light
                            ),
                            fontSize = dimensionResource(R.dimen.normal_text_size).value.sp,
                            fontFamily = FontFamily(
                                Font(R.font.sf_pro_rounded_regular)
                            ),
                            style = TextStyle(
                                lineHeight = 18.sp
                            )
                        )
                    }

                    // trimIndent drops blank first and last lines and the indentation common to
                    // all lines, so text stored with indentation is not read as markdown code
                    // blocks; a null detail renders an empty string.
                    val markdownContent = topicDetail?.description?.trimIndent() ?: ""
                    MarkdownText(
                        markdown = markdownContent,
                        modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
                        style = TextStyle(
                            color = colorResource(
                                id = if (isSystemInDarkTheme()) R.color.white else R.color.black
                            ),
                            fontSize = 15.sp,
                            textAlign = TextAlign.Justify
                        )
                    )
                }
            }

            // Bottom area with weight 1f; the row inside keeps the banner between 55 and 95 dp
            // tall with 10 dp of padding below, so the ad stays pinned under the scrolling
            // content.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(55.dp, 95.dp)
                        .padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    BannerAdView(
                        adUnitId = "ca-app-pub-0000000000000000/0000000000"
                    )
                }
            }
        }
    }
}
