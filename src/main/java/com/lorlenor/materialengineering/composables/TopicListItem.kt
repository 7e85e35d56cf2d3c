/*
 * Renders a clickable card for one quiz topic that shows how many active attempts the signed-in
 * user has made and the accuracy of the newest one, and defines the two suspend Firestore queries
 * behind those values. When the card enters composition, or the topic id changes, a LaunchedEffect
 * raises a loading flag, runs both queries one after the other on the IO dispatcher, stores the
 * results in remembered state and lowers the flag. Lowering the flag swaps the dots indicators for
 * the real values. Both queries use the same user, topic and active filters on the Attempts
 * collection, and each returns a fallback instead of throwing.
 */
package com.lorlenor.materialengineering.composables

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.materialengineering.DotsProgressIndicator
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.Attempt
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.getAccuracyColor
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.AggregateSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

@Composable
fun TopicListItem(topic: Topic, onTopicClick: () -> Unit) {
    val isSystemInDarkTheme = isSystemInDarkTheme()
    // Remembered without a key, so the values survive recomposition; only the effect below is tied
    // to the topic id.
    val attempts = remember { mutableStateOf(0) }
    val latestAttempt = remember { mutableStateOf<Attempt?>(null) }
    val accuracy = remember { mutableStateOf(0.0) }
    val user = Firebase.auth.currentUser
    val userId = user?.uid ?: ""
    val isLoadingData = remember { mutableStateOf(true) }

    // Keyed on topic.id, so a new topic cancels the running load and starts a fresh one. Leaving
    // composition also cancels it.
    LaunchedEffect(topic.id) {
        isLoadingData.value = true
        // The count query finishes before the latest-attempt query starts, because each call
        // suspends until its result arrives.
        withContext(Dispatchers.IO) {
            attempts.value = getAttemptsForTopic(userId, topic.id)

            latestAttempt.value = getLatestAttemptForTopic(userId, topic.id)
        }
        // Runs back in the effect's own context after both queries return. Neither query throws,
        // so the flag is always cleared once the effect completes without being cancelled.
        isLoadingData.value = false
    }

    Column(
        modifier = Modifier
            .padding(horizontal = 0.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(if (isSystemInDarkTheme) colorResource(R.color.list_item_color_dark) else colorResource(R.color.list_item_color_light))
            .clickable(onClick = onTopicClick)
    ) {
        Column(modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 4.dp)) {
            Text(
                text = topic.title,
                color = if (isSystemInDarkTheme) colorResource(R.color.white) else colorResource(R.color.black),
                fontSize = 15.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
            )
            Row{
                Text(
                    text = "Attempt: ",
                    color = if (isSystemInDarkTheme) colorResource(R.color.white) else colorResource(R.color.black),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )
                // Only the value is swapped for the dots while loading; the "Attempt: " label
                // stays visible.
                if (isLoadingData.value){
                    DotsProgressIndicator(
                        color = if (isSystemInDarkTheme) colorResource(R.color.app_yellow_color_dark) else colorResource(R.color.app_yellow_color_light),
                        dotRadius = 2f,
                        orbitRadius = 10f
                    )
                }else{
                    Text(
                        text = "${attempts.value}",
                        color = if (isSystemInDarkTheme) colorResource(R.color.white) else colorResource(R.color.black),
                        fontSize = 12.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                    )
                }
            }
            Row {
                Text(
                    text = "Last Accuracy: ",
                    color = if (isSystemInDarkTheme) colorResource(R.color.white) else colorResource(R.color.black),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular))
                )
                if (isLoadingData.value){
                    DotsProgressIndicator(
                        color = if (isSystemInDarkTheme) colorResource(R.color.app_yellow_color_dark) else colorResource(R.color.app_yellow_color_light),
                        dotRadius = 2f,
                        orbitRadius = 10f
                    )
                }else {
                    // A null attempt, meaning there are no active attempts or the query failed,
                    // shows "0%" and gets the colour chosen for 0.
                    Text(
                        text = "${latestAttempt.value?.accuraccy ?: 0}%",
                        color = colorResource(getAccuracyColor(latestAttempt.value?.accuraccy ?: 0, isSystemInDarkTheme)),
                        fontSize = 12.sp,
                        fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium))
                    )
                }
            }
            // Progress is the accuracy divided by 100f. For example, 75 gives 0.75, a
            // three-quarter bar, and a null attempt gives an empty bar. During loading this bar
            // reads the initial null and shows empty.
            LinearProgressIndicator(
                progress = { (latestAttempt.value?.accuraccy ?: 0) / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .height(6.dp),
                color = colorResource(getAccuracyColor(latestAttempt.value?.accuraccy ?: 0, isSystemInDarkTheme)),
                trackColor = if (isSystemInDarkTheme) colorResource(R.color.linear_progress_track_color_dark) else colorResource(R.color.linear_progress_track_color_light),
                strokeCap = StrokeCap.Round
            )
        }
    }
}

/**
 * Counts the matching documents with a server-side aggregation, so no attempt documents are
 * downloaded. AggregateSource.SERVER needs the backend to answer. The Long count is narrowed to
 * Int. Any exception, including being offline, is logged and turned into 0, which the card cannot
 * tell apart from a real zero.
 */
suspend fun getAttemptsForTopic(userId: String, topicId: String): Int {
    val db = FirebaseFirestore.getInstance()
    return try {
        val querySnapshot = db.collection("All_Apps").document("Material_Engineering_Quiz")
            .collection("Attempts")
            .whereEqualTo("userId", userId)
            .whereEqualTo("topicId", topicId)
            .whereEqualTo("active", true)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .count()
            .get(AggregateSource.SERVER)
            .await()
        querySnapshot.count.toInt()
    } catch (e: Exception) {
        Log.e("Firestore", "Error getting attempts: ", e)
        0
    }
}

/**
 * Fetches only the newest active attempt, using createdAt in descending order with a limit of 1.
 * It returns null when there is none or when the query throws.
 */
suspend fun getLatestAttemptForTopic(userId: String, topicId: String): Attempt? {
    val db = FirebaseFirestore.getInstance()
    return try {
        val querySnapshot = db.collection("All_Apps").document("Material_Engineering_Quiz")
            .collection("Attempts")
            .whereEqualTo("userId", userId)
            .whereEqualTo("topicId", topicId)
            .whereEqualTo("active", true)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(1)
            .get()
            .await()

        // An empty result is not an error: it returns null, which the card displays as 0%.
        if (!querySnapshot.isEmpty) {
            val document = querySnapshot.documents[0]
            // userId and topicId come from the arguments, not from the document. The stored
            // accuracy is read as a Double and truncated, so 87.9 becomes 87, and a missing field
            // becomes 0. createdAt stays null if the field is absent or is not a timestamp.
            Attempt(
                userId = userId,
                topicId = topicId,
                accuraccy = document.getDouble("accuraccy")?.toInt() ?: 0,
                createdAt = document.getDate("createdAt")
            )
        } else {
            null
        }
    } catch (e: Exception) {
        Log.e("Firestore", "Error getting latest attempt: ", e)
        null
    }
}
