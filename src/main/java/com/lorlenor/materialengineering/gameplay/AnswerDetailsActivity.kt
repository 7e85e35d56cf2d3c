/*
 * Shows the detailed answer for one quiz question handed over in the launching Intent. onCreate
 * reads that Question and composes AnswerDetailsContentView, which asks AnswerDetailsViewModel to
 * fetch the detail and then redraws from the view model's loading, error and detail state. The
 * scrolling body shows a spinner while loading, an error line when one is reported, and otherwise
 * the question text followed by the answer rendered as Markdown. A header row offers back
 * navigation and a share chooser, and a bottom strip holds a banner ad.
 */
package com.lorlenor.materialengineering.gameplay

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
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
import androidx.compose.runtime.setValue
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
import com.lorlenor.materialengineering.models.Question
import com.lorlenor.materialengineering.ui.theme.PowerElectronicsTheme
import com.google.android.gms.ads.MobileAds
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.auth.ktx.auth as ktxAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase as KtxFirebase
import dev.jeziellago.compose.markdowntext.MarkdownText

/**
 * Hosts the Compose UI; the view model and the question both come from this Activity, so the
 * composable is a member function rather than a top-level one.
 */
class AnswerDetailsActivity : ComponentActivity() {

  val TAG = "AnswerDetailsActivity"

  /**
   * The viewModels() delegate scopes the view model to this Activity, so its fetched detail
   * survives configuration changes such as rotation.
   */
  private val answerDetailsViewModel: AnswerDetailsViewModel by viewModels()
  /**
   * Assigned in onCreate; reading it before that throws UninitializedPropertyAccessException.
   */
  private lateinit var auth: FirebaseAuth

  override fun onCreate(savedInstanceState: Bundle?) {
    // Keep the splash screen visible for this Activity; the library needs it before super.onCreate
    installSplashScreen()
    super.onCreate(savedInstanceState)

    // mobile ads init
    MobileAds.initialize(this) {}

    // Firebase auth
    auth = Firebase.auth

    // API 33 and later use the typed overload, while older releases fall back to the untyped one;
    // either yields null when the extra is absent, and the composable copes with a null question.
    val selectedQuestion =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              intent.getParcelableExtra("selectedQuestion", Question::class.java)
            } else {
              intent.getParcelableExtra("selectedQuestion")
            }

    // Called before setContent so content may draw behind the system bars; Scaffold's innerPadding
    // is then passed down to keep the UI clear of them.
    enableEdgeToEdge()
    setContent {
      PowerElectronicsTheme {
        // Receives the description reported through onDescription; remember keeps it across
        // recompositions but not across Activity recreation.
        var answerDetailDescription by remember { mutableStateOf("") }
        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
          AnswerDetailsContentView(
                  question = selectedQuestion,
                  modifier = Modifier.padding(innerPadding),
          ) { newValue -> answerDetailDescription = newValue }
        }
      }
    }
  }

  /**
   * Takes the question as a parameter, while loading state comes from the Activity's view model
   * and closing is done through the Activity's finish().
   */
  @Composable
  fun AnswerDetailsContentView(
          question: Question?,
          modifier: Modifier = Modifier,
          onDescription: (String) -> Unit = {}
  ) {

    val user = KtxFirebase.ktxAuth.currentUser
    val db = FirebaseFirestore.getInstance()

    // collectAsState wraps each view-model flow in Compose State, so any emitted change recomposes
    // this function and re-picks the branch below.
    val isAnswerDetailLoading = answerDetailsViewModel.isAnswerDetailLoading.collectAsState()
    val isAnswerDetailLoadingDone = answerDetailsViewModel.isAnswerDetailLoadingDone.collectAsState()
    val isAnswerDetailAvailable = answerDetailsViewModel.isAnswerDetailAvailable.collectAsState()
    val answerDetail = answerDetailsViewModel.answerDetail.collectAsState()
    val loadingError = answerDetailsViewModel.loadingError.collectAsState()

    // get app context
    val context = LocalContext.current
    val packageName = context.packageName
    // Built from the running package name, so the shared link always points at whichever app id is
    // installed.
    val playStoreUrl = "https://play.google.com/store/apps/details?id=$packageName"

    val description = remember {
      mutableStateOf("${question?.description}:\n ${answerDetail.value?.description} \n Get the app from here for more and quizzes on Material Engineering\n\nAndroid:$playStoreUrl\n\niPhone:https://apps.apple.com/us/app/material-engineering/id0000000000")
    }

    // Remembered so the scroll offset of the details column is kept across recompositions.
    val scrollState = rememberScrollState()

    // get answer detail
    LaunchedEffect(question) {
      // The effect is keyed on question, so it runs on first composition and again only if a
      // different question arrives; with a null question nothing is fetched and the body shows the
      // view model's initial state.
      if (question != null) {
        answerDetailsViewModel.fetchAnswerDetail(question)
      }
    }

    // The caller's modifier is chained after background, so Scaffold's padding lands inside the
    // coloured area and the background still fills behind the system bars.
    Column(
            modifier =
                    Modifier.fillMaxSize()
                            .background(colorResource(id = if (isSystemInDarkTheme()) R.color.primary_bg_color_dark else R.color.primary_bg_color_light))
                            .then(modifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
    ) {

      Row(
              modifier = Modifier.padding(vertical = 0.dp).padding(start = 10.dp, end = 15.dp),
              horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.CenterVertically
      ) {
        // finish() closes this Activity and returns to whichever screen launched it.
        Icon(
          painter = painterResource(id = R.drawable.round_arrow_back_24),
          contentDescription = "Back",
          modifier =
          Modifier
            .size(24.dp)
            .padding(start = 0.dp)
            .clickable { finish() },
          tint = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black)

        )

        Text(
          text = stringResource(R.string.details_str),
          modifier = Modifier.padding(horizontal = 10.dp, vertical = 0.dp),
          color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black),
          fontSize = 18.sp,
          fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)))

        // Spacer here to position the next icon at the end
        Spacer(modifier = Modifier.weight(1f))

        // The Spacer's weight pushes this icon to the far end of the header row.
        Icon(
          imageVector = Icons.Filled.Share,
          contentDescription = "Share",
          modifier = Modifier
            .size(24.dp)
            .padding(end = 0.dp)
            .clickable {
              // Built inside the click handler so it reads the current answerDetail; before the
              // detail arrives, or with a null question, the missing parts are left empty.
              val shareTxt: String =
                          "${question?.description ?: ""}:\n" +
                          " ${answerDetail.value?.description ?: ""}" +
                          " \n Get the app from here for more and quizzes on Material Engineering\n\n" +
                          "Android:$playStoreUrl\n\n" +
                          "iPhone:https://apps.apple.com/us/app/material-engineering/id0000000000"

              val intent = Intent()
              intent.setAction(Intent.ACTION_SEND)
              intent.putExtra(Intent.EXTRA_TEXT, shareTxt)
              intent.setType("text/plain")
              // A chooser with a null title lets the user pick the receiving app each time rather
              // than a remembered default; context here is the hosting Activity, so no new-task
              // flag is needed.
              val shareIntent = Intent.createChooser(intent, null)
              context.startActivity(shareIntent)
            },
          tint = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black)
        )
      }

      //      desc detail section
      Column(
              modifier =
                      Modifier.fillMaxWidth()
                              .weight(7f)
                              .verticalScroll(scrollState)
                              .padding(vertical = 8.dp, horizontal = 10.dp),
              horizontalAlignment = Alignment.CenterHorizontally,
              verticalArrangement = Arrangement.Top
      ) {

        // The order of the checks sets priority: loading beats an error, and an error beats
        // content; an empty loadingError string means no error.
        if (isAnswerDetailLoading.value) {
          CircularProgressIndicator(
                  modifier = Modifier,
                  color =
                          colorResource(
                                  id =
                                          if (isSystemInDarkTheme()) R.color.app_yellow_color_dark
                                          else R.color.app_yellow_color_light
                          )
          )
        } else if (loadingError.value != "") {
          Text(
                  text = "Error: ${loadingError.value}",
                  modifier = Modifier.padding(16.dp),
                  color = colorResource(R.color.app_red_color)
          )
        } else {
          // Falls back to "nothing here" when no detail has arrived, and reports the text upward
          // on every recomposition of this branch.
          val desc = answerDetail.value?.description ?: "nothing here"
          // Now you can use the fetched description as needed
          onDescription(desc)

          Row(
                  modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
                  horizontalArrangement = Arrangement.Start,
                  verticalAlignment = Alignment.Top
          ) {
            // An empty string is shown when the question is null, so the row stays in the layout
            // without text.
            Text(
                    text = question?.description ?: "",
                    color = colorResource(id = if (isSystemInDarkTheme()) R.color.gray_color_dark else R.color.gray_color_light),
                    fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
                    style = TextStyle(lineHeight = 18.sp)
            )
          }

          // trimIndent strips the indentation shared by all lines; text whose every line starts
          // with four spaces would otherwise be read by Markdown as one code block.
          val md = answerDetail.value?.description?.trimIndent() ?: ""
          MarkdownText(
                  markdown = md,
                  modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
                  style = TextStyle(color = colorResource(id = if (isSystemInDarkTheme()) R.color.white else R.color.black), fontSize = 15.sp, textAlign = TextAlign.Justify)
          )
        }
      }

//      ads section
      Column (
        modifier = Modifier.fillMaxWidth().weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
      ){
        // In the outer Column the details take weight 7 and this strip weight 1, so the height
        // left after the header splits 7:1, e.g. 800 dp gives 700 and 100; heightIn then holds the
        // ad row between 55 and 95 dp.
        Row(
          modifier = Modifier.fillMaxWidth().heightIn(min=55.dp, max=95.dp).padding(bottom = 10.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top
        ) {
          BannerAdView(null, "ca-app-pub-0000000000000000/0000000000")
        }
      }
    }
  }
}
