/*
 * Wraps one attempt's detail view in a full-size Scaffold, passing the Scaffold's inner padding on
 * to the content.
 */
package com.lorlenor.materialengineering.history

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.lorlenor.materialengineering.models.Attempt

@Composable
internal fun AttemptDetailActivity.AttemptDetailScaffold(selectedAttempt: Attempt?) {
    // The attempt must be non-null here; a null one throws when the content is composed.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
    ) { innerPadding ->
        AttemptDetailContentView(attempt = selectedAttempt!!,
            modifier = Modifier.padding(innerPadding))
    }
}
