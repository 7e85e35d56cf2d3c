/*
 * Renders one row of a lazy list of topics and handles taps on topic rows. A tap records the topic
 * in selectedTopic. If the internet flag is set, it then either fills the coins dialog's title and
 * message with string resource ids and shows the dialog, or starts GamePlayActivity with the topic
 * as an extra. If the flag is not set, it raises the network-error flag and shows a toast. All of
 * this state lives in holders the caller passes in.
 */
package com.lorlenor.materialengineering.composables

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.gameplay.GamePlayActivity
import com.lorlenor.materialengineering.models.Topic
import com.lorlenor.materialengineering.models.UserManager

class TopicItemContent(
    private val items: List<Topic>,
    private val context: Context,
    private val selectedTopic: MutableState<Topic?>,
    private val isInternetAvailable: MutableState<Boolean>,
    private val coinsDialogTitle: MutableIntState,
    private val coinsDialogMessage: MutableIntState,
    private val showCoinsDialog: MutableState<Boolean>,
    private val showNetworkError: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val topic = items[index]
        // Only items whose type is exactly "topic" react to taps; every other item is drawn with
        // ChapterListItem and has no click action.
        if (topic.type == "topic"){
            TopicListItem(topic){
                selectedTopic.value = topic
                if(isInternetAvailable.value) {
                    // A missing user counts as 0 coins, so it gets the out-of-coins dialog, the
                    // same as a zero or negative balance.
                    val availableCoins = UserManager.user?.coins ?: 0
                    if (availableCoins <= 0) {
                        coinsDialogTitle.intValue = R.string.more_coins
                        coinsDialogMessage.intValue = R.string.out_of_coins
                        showCoinsDialog.value = true
                    } else {
                        val intent = Intent(context, GamePlayActivity::class.java)
                        // Topic is Parcelable; the value was set just above, so it is this topic.
                        intent.putExtra("selectedTopic", selectedTopic.value)
                        context.startActivity(intent)
                    }
                }else{
                    showNetworkError.value = true
                    Toast.makeText(context,"No internet connection", Toast.LENGTH_SHORT).show()
                }
            }
        }else {
            ChapterListItem(topic)
        }
    }
}
