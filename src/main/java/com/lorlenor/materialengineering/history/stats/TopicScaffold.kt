/*
 * Wraps the activity's stats detail content in a full-screen Material 3 scaffold and passes the
 * scaffold's inner padding to it.
 */
package com.lorlenor.materialengineering.history.stats

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorlenor.materialengineering.models.Topic

@Composable
internal fun TopicScaffold(
    activity: StatDetailActivity,
    topic: Topic?
) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            content = { paddingValues: PaddingValues ->
                activity.StatsDetailContentView(
                    topic = topic!!,
                    modifier = Modifier.padding(paddingValues)
                )
            }
        )
}
