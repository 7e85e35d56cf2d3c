/*
 * Draws one card in a list of past question attempts. The card holds a header with the 1-based
 * position and the status of the chosen answer, the question text, a paid details button, and the
 * four answer options. The header and answer colors all come from helper functions that take the
 * attempt's selectedAnswer and the dark-theme flag. Pressing the details button takes 5 coins from
 * UserManager.user and then launches debitCoins in a coroutine tied to this composable. While that
 * runs, a remembered flag disables the button and shows a progress indicator. When the balance is
 * under 5, the card opens CoinsAwardDialog instead, which can lead on to CoinsAwardedDialog
 * through remembered visibility flags.
 */
package com.lorlenor.materialengineering.composables

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import com.lorlenor.materialengineering.DotsProgressIndicator
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.QuestionAttempt
import com.lorlenor.materialengineering.models.UserManager
import com.lorlenor.materialengineering.models.CoinsAwardDialog
import com.lorlenor.materialengineering.models.CoinsAwardedDialog
import com.lorlenor.materialengineering.models.getAnswerBackgroundColor
import com.lorlenor.materialengineering.models.getAnswerIndicatorColor
import com.lorlenor.materialengineering.models.getAnswerTextColor
import com.lorlenor.materialengineering.models.getRandomCoinsInteger
import com.lorlenor.materialengineering.models.getSelectedAnswerIcon
import com.lorlenor.materialengineering.models.getSelectedAnswerText
import kotlinx.coroutines.launch

/**
 * Takes the attempt to render and its position in the list, shown as index + 1. The attempt must
 * carry a non-null answers list with at least four entries, because the answer rows read indices 0
 * to 3 through !!. A null list throws NullPointerException and a shorter one throws an index
 * exception during composition.
 */
@Composable
fun QuestionAttemptListItem(question_attempt: QuestionAttempt, index: Int) {
    // The context is read here during composition because the click handler and debitCoins run
    // outside it, where LocalContext cannot be read.
    val context = LocalContext.current
    // This is passed to the color helpers. The later inline isSystemInDarkTheme() calls read the
    // same system setting, so both give the same answer.
    val isDarkTheme = isSystemInDarkTheme()
    // A scope from rememberCoroutineScope is cancelled when this item leaves the composition, so a
    // debit coroutine launched from it is cancelled along with the item.
    val coroutineScope = rememberCoroutineScope()

    var isExpanded by remember { mutableStateOf(false) }

    //Var used when debiting coins
    val debitingCoins = remember { mutableStateOf(false) }

    //Vars used for the coins dialogs
    var showCoinsDialog by remember { mutableStateOf(false) }
    // In this file showCoinsAwarded is set to true only by the award dialog's second callback, so
    // the awarded dialog can open only by way of the award dialog.
    var showCoinsAwarded by remember { mutableStateOf(false) }
    // The award amount is drawn once per remembered item, not on every recomposition. After an
    // award is confirmed a new amount is drawn for a later award dialog from the same item.
    var coinsToAward by remember { mutableIntStateOf(getRandomCoinsInteger()) }
    // These hold string resource ids for the award dialog's title and message. They start at 0 and
    // are assigned only in the low-balance branch of the click handler, just before
    // showCoinsDialog turns true.
    var coinsDialogTitle by remember { mutableIntStateOf(0) }
    var coinsDialogMessage by remember { mutableIntStateOf(0) }

    // The award dialog's dismiss callback only hides it. Its second callback opens the "awarded"
    // dialog; the card calls the dismiss callback first, so the two are not shown together.
    if (showCoinsDialog){
        // The arguments are positional: title id, message id, amount, then the two callbacks. Each
        // callback writes a remembered flag, and that write recomposes the item, which is what
        // swaps one dialog for the other.
        CoinsAwardDialog(coinsDialogTitle, coinsDialogMessage, coinsToAward,
            {showCoinsDialog = false},{showCoinsAwarded = true})
    }

    // This shows the same coinsToAward the award dialog offered, because the amount is redrawn
    // only when this dialog closes through its second callback.
    if (showCoinsAwarded){
        // Both callbacks hide the dialog, but only the second also redraws coinsToAward.
        CoinsAwardedDialog(coinsToAward,{ showCoinsAwarded = false },
            {
                showCoinsAwarded = false
                coinsToAward = getRandomCoinsInteger() //resetting coins to award for the next time
            })
    }

    // Both font families are rebuilt on every recomposition from bundled font resources.
    // fontRegular is used for labels, body text and the button caption. fontMedium is used for the
    // header texts and the answer texts.
    val fontRegular = FontFamily(
        Font(R.font.sf_pro_rounded_regular)
    )
    val fontMedium = FontFamily(
        Font(R.font.sf_pro_rounded_medium)
    )
    // Chooses the card's base color, dark or light, from the system theme.
    val colorBackground = if (isSystemInDarkTheme()) { colorResource(id = R.color.primary_bg_color_dark)
    } else {
        colorResource(id = R.color.primary_bg_color_light)
    }
    // The padding comes before background in the modifier chain, so the color fills only the area
    // inside the 5 dp inset and the gap around the card stays uncolored.
    Box(modifier = Modifier
        .fillMaxWidth()
        .padding(5.dp)
        .background(colorBackground)){
        // As the first child of the Box, this blue layer is drawn beneath the Column that follows.
        // It has no content of its own.
        Box(modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.main_blue_color))){
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The header row centers the position number, a status bar, and the icon and label of
            // the selected answer. All four are tinted with
            // getAnswerIndicatorColor(selectedAnswer, isDarkTheme), so they always share one
            // color.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows a 1-based position: index 0 renders "1" and index 9 renders "10".
                // Dimension resources become sp by taking their raw numeric value.
                Text(
                    text = "${index +1}",
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 0.dp),
                    color = colorResource(id = getAnswerIndicatorColor(question_attempt.selectedAnswer, isDarkTheme)),
                    fontSize = dimensionResource(id = R.dimen.small_text_size).value.sp,
                    fontFamily = fontMedium
                )

                // The divider is the only weighted child in the row, so this 5 dp thick bar takes
                // all the width left after the number, the icon and the label.
                HorizontalDivider(
                    modifier = Modifier
                        .weight(5f)
                        .padding(end = 5.dp),
                    thickness = 5.dp,
                    color = colorResource(id = getAnswerIndicatorColor(
                        question_attempt.selectedAnswer, isDarkTheme))
                )

                // getSelectedAnswerIcon picks the drawable from the selected answer alone. Only
                // the tint depends on the theme.
                Icon(
                    painter = painterResource(id = getSelectedAnswerIcon(question_attempt.selectedAnswer)),
                    contentDescription = "Prev icon",
                    modifier = Modifier
                        .size(18.dp)
                        .padding(end = 0.dp),
                    tint = colorResource(id = getAnswerIndicatorColor(
                        question_attempt.selectedAnswer, isDarkTheme))
                )
                // getSelectedAnswerText maps the selected answer to a string resource id, which
                // stringResource then resolves.
                Text(
                    text = stringResource(id = getSelectedAnswerText(question_attempt.selectedAnswer)),
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 0.dp),
                    color = colorResource(id = getAnswerIndicatorColor(question_attempt.selectedAnswer, isDarkTheme)),
                    fontSize = dimensionResource(id = R.dimen.small_text_size).value.sp,
                    fontFamily = fontMedium
                )
            }
            // The body column sits 10 dp in from each side and holds the description, the options
            // header and the four answer rows, in that order.
            Column (modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 0.dp)){
                // A gray label row above the question text, with the gray shade chosen by theme.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = stringResource(id = R.string.description_str),
                        color = colorResource(
                            id = if (isSystemInDarkTheme()) {
                                R.color.gray_color_dark
                            } else {
                                R.color.gray_color_light
                            }
                        ),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = fontRegular
                    )
                }
                // The question text sits 5 dp below its label.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ){
                    // A null question or a null description gives an empty text rather than
                    // failing.
                    val questionDescription = question_attempt.question?.description ?: ""

                    // The description is white on the dark theme and black on the light one, with
                    // an 18 sp line height so wrapped lines stay tight.
                    Text(
                        text = questionDescription,
                        color = colorResource(id = if (isSystemInDarkTheme()) {
                            R.color.white
                        } else {
                            R.color.black
                        }),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = fontRegular,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                }

                // The options label sits on the left. The Spacer with weight 1 that follows pushes
                // the details button to the right edge of this row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(id = R.string.options_str),
                        color = colorResource(
                            id = if (isSystemInDarkTheme()) {
                                R.color.gray_color_dark
                            } else {
                                R.color.gray_color_light
                            }
                        ),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = fontRegular
                    )

                    Spacer(modifier = Modifier.weight(1f))

                    // While debitingCoins is true the button is disabled and uses the disabled
                    // colors. The flag is a remembered MutableState, and the holder itself is
                    // passed to debitCoins rather than its Boolean value. Any write to it
                    // therefore reaches this button and the progress dots below.
                    Button(
                        onClick = {
                            // A second tap before the button is redrawn disabled is ignored.
                            if (debitingCoins.value) return@Button
                            val user = UserManager.user
                            if ((user?.coins ?: 0) < 5) {
                                //No coins
                                Log.e("Coins", "We don't have enough coins")
                                // This branch is reached when the balance is under 5, for example
                                // 4 coins. A null user counts as 0 coins in the check above, so it
                                // lands here as well. The ids set here are the ones the award
                                // dialog reads on its next draw.
                                coinsDialogTitle = R.string.more_coins
                                coinsDialogMessage = R.string.running_out_of_coins
                                // Setting this flag recomposes the item, and the block near the
                                // top then draws CoinsAwardDialog.
                                showCoinsDialog = true

                            } else if (UserManager.user != null) {
                                // This branch runs only after UserManager.user has been checked
                                // for null and has at least 5 coins. A balance of exactly 5 leaves
                                // 0.
                                val currentUser = UserManager.user!!
                                // The local balance is lowered before the server call. If the call
                                // fails, the failure branch restores the 5 coins locally. For
                                // example, 12 coins becomes 7 both locally and in the amount sent.
                                val remainingCoins = currentUser.coins - 5
                                currentUser.coins = remainingCoins
                                UserManager.user = currentUser
                                // Set before the coroutine runs, so a second quick tap is ignored.
                                debitingCoins.value = true
                                // debitCoins runs in a coroutine of the item's scope after the
                                // click handler has returned. It receives the flag holder, the new
                                // balance, the context and the attempt.
                                coroutineScope.launch {
                                    //Debiting Coins, then opening the details of this question
                                    debitCoins(debitingCoins, remainingCoins, context, question_attempt)
                                }
                            } else {
                                Toast.makeText(context, "User is null", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 0.dp)
                            .heightIn(min = 30.dp, max = 35.dp)
                            .widthIn(min = 120.dp, max = 150.dp),
                        enabled = !debitingCoins.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(id = R.color.main_blue_color),
                            contentColor = colorResource(id = R.color.main_blue_color),
                            disabledContainerColor = colorResource(id = R.color.disable_blue_color),
                            disabledContentColor = Color.White
                        )
                    ) {
                        // The caption is the details string followed by " . 5", and that 5 matches
                        // the amount the click handler requires and deducts. The text sets its own
                        // white color, so the button's contentColor does not show on it.
                        Text(
                            text = (stringResource(id = R.string.details_str) + " . 5"),
                            color = colorResource(id = R.color.white),
                            fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                            fontFamily = fontRegular
                        )
                        // A 16 dp star image after the price, inset 3 dp from the caption.
                        Image(
                            painter = painterResource(id = R.drawable.star),
                            contentDescription = "Search Icon",
                            modifier = Modifier
                                .size(16.dp)
                                .padding(start = 3.dp)
                        )
                        // The progress dots appear inside the button only while the debit flag is
                        // set, between the star and the chevron.
                        if (debitingCoins.value){
                            DotsProgressIndicator(
                                color = colorResource(id = R.color.white),
                                dotRadius = 3f,
                                orbitRadius = 16f
                            )
                        }
                        // A white chevron closes the button's content in both the enabled and the
                        // disabled state.
                        Icon(
                            painter = painterResource(id = R.drawable.round_chevron_right_24),
                            contentDescription = "Details icon",
                            modifier = Modifier
                                .size(24.dp)
                                .padding(end = 0.dp),
                            tint = colorResource(id = R.color.white)
                        )
                    }
                }
                //Answer 1
                val answer1 = question_attempt.answers!![0]
                // The first answer row's background comes from getAnswerBackgroundColor with this
                // answer and the attempt's selectedAnswer, so each row's color depends on how that
                // option relates to the chosen one. Because clip comes before background, the
                // colored area is rounded to 10 dp corners. Each row is at least 65 dp tall.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 65.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            colorResource(
                                id = getAnswerBackgroundColor(
                                    answer1,
                                    question_attempt.selectedAnswer,
                                    isDarkTheme
                                )
                            )
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The text color comes from getAnswerTextColor with the same three arguments
                    // as the background, so the text and its row change together. A null
                    // description shows as empty, centered text.
                    Text(
                        text = (
                            answer1.description
                                ?: ""
                                ),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = colorResource(
                            id = getAnswerTextColor(
                                answer1,
                                question_attempt.selectedAnswer,
                                isDarkTheme
                            )
                        ),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = fontMedium,
                        textAlign = TextAlign.Center,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                }
                // A 10 dp gap separates the answer rows. No gap follows the fourth row.
                Spacer(modifier = Modifier.height(10.dp))
                //Answer 2
                val answer2 = question_attempt.answers!![1]
                // The second option is built the same way from answers[1]. If the list holds only
                // one answer, the read above this row throws.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 65.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            colorResource(
                                id = getAnswerBackgroundColor(
                                    answer2,
                                    question_attempt.selectedAnswer,
                                    isDarkTheme
                                )
                            )
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The text color again matches answer2's row background through the same
                    // arguments.
                    Text(
                        text = (
                                answer2.description
                                    ?: ""
                                ),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = colorResource(
                            id = getAnswerTextColor(
                                answer2,
                                question_attempt.selectedAnswer,
                                isDarkTheme
                            )
                        ),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = fontMedium,
                        textAlign = TextAlign.Center,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                }
                // The gap before the third option.
                Spacer(modifier = Modifier.height(10.dp))
                //Answer 3
                val answer3 = question_attempt.answers!![2]
                // The third option comes from answers[2] and needs at least three entries in the
                // list.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 65.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            colorResource(
                                id = getAnswerBackgroundColor(
                                    answer3,
                                    question_attempt.selectedAnswer,
                                    isDarkTheme
                                )
                            )
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The text color is paired with answer3's background.
                    Text(
                        text = (
                                answer3.description
                                    ?: ""
                                ),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = colorResource(
                            id = getAnswerTextColor(
                                answer3,
                                question_attempt.selectedAnswer,
                                isDarkTheme
                            )
                        ),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = fontMedium,
                        textAlign = TextAlign.Center,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                }
                // The gap before the last option.
                Spacer(modifier = Modifier.height(10.dp))
                //Answer 4
                val answer4 = question_attempt.answers!![3]
                // The fourth option comes from answers[3]. Entries beyond the fourth are never
                // drawn, since only indices 0 to 3 are read.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 65.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            colorResource(
                                id = getAnswerBackgroundColor(
                                    answer4,
                                    question_attempt.selectedAnswer,
                                    isDarkTheme
                                )
                            )
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The last answer text is styled like the other three: medium font, centered,
                    // with an 18 sp line height.
                    Text(
                        text = (
                                answer4.description
                                    ?: ""
                                ),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = colorResource(
                            id = getAnswerTextColor(
                                answer4,
                                question_attempt.selectedAnswer,
                                isDarkTheme
                            )
                        ),
                        fontSize = dimensionResource(id = R.dimen.normal_text_size).value.sp,
                        fontFamily = fontMedium,
                        textAlign = TextAlign.Center,
                        style = TextStyle(lineHeight = 18.sp)
                    )
                }
            }
        }
    }
}
