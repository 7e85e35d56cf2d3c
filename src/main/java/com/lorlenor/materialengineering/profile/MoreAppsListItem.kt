/*
 * Renders one entry of an app list as a rounded, theme-tinted row that opens the app's link
 * through openUrl when any part of it is tapped. The row splits its width 2:8:1 between a remotely
 * loaded icon, a title and subtitle column, and a trailing chevron. Each color is picked from a
 * light or dark resource according to isSystemInDarkTheme. Null title, subtitle or link fields
 * become empty strings.
 */
package com.lorlenor.materialengineering.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorlenor.materialengineering.R
import com.lorlenor.materialengineering.models.AnApp
import com.lorlenor.materialengineering.models.openUrl

@Composable
fun MoreAppsListItem(
    app: AnApp
) {
    // The context is captured here, during composition, because the click lambda runs later,
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current;

    val listItemColor = if (isSystemInDarkTheme()) {
        colorResource(id = R.color.list_item_color_dark)
    } else {
        colorResource(id = R.color.list_item_color_light)
    }

    // Modifier order matters: clip comes before background so the fill is cut to the 15dp corners,
    // and clickable comes after both so the ripple is clipped too.
    Row(modifier = Modifier
        .padding(horizontal = 0.dp, vertical = 8.dp)
        .fillMaxWidth()
        .clip(RoundedCornerShape(15.dp))
        .background(listItemColor)
        .clickable {
            // A null appUrl is replaced so openUrl always receives a non-null string.
            openUrl(context, app.appUrl ?: "")
        },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start)
    {

        // Weights 2, 8 and 1 divide the row width, so this icon column gets 2/11 of it, about 65dp
        // of a 360dp row.
        Column(modifier = Modifier.weight(2f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start) {

            // Coil loads iconUrl asynchronously into a fixed 36dp box.
            AsyncImage(
                model = app.iconUrl,
                contentDescription = "app_icon",
                modifier = Modifier.size(36.dp)
            )
        }

        // The padding applies inside this column's 8/11 share of the width.
        Column(modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .weight(8f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            Text(
                text = app.appTitle ?: "",
                color = if (isSystemInDarkTheme()) colorResource(id = R.color.white) else colorResource(
                    id = R.color.black
                ),
                fontSize = 15.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_medium)),
            )

            // The subtitle has the same size as the title and differs only by its regular weight
            // and gray color.
            Text(
                text = app.appSubTitle ?: "",
                color = if (isSystemInDarkTheme()) colorResource(id = R.color.gray_color_dark) else colorResource(
                    id = R.color.gray_color_light
                ),
                fontSize = 15.sp,
                fontFamily = FontFamily(Font(R.font.sf_pro_rounded_regular)),
            )
        }

        Column(modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start) {

            // The fourth positional argument is the tint, so the chevron takes the same theme gray
            // as the subtitle.
            Icon(painter = painterResource(id = R.drawable.round_chevron_right_24), contentDescription ="Search Icon",
                modifier = Modifier
                    .size(size = 24.dp)
                    .padding(end = 0.dp),
                if (isSystemInDarkTheme()) colorResource(id = R.color.gray_color_dark) else colorResource(
                    id = R.color.gray_color_light)
            )
        }
    }
}
