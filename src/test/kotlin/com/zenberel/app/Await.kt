package com.zenberel.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

/** Lets the UI thread and the app's network calls run until [cond] holds (10 s at most). */
fun ComposeTestRule.await(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        waitForIdle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun ComposeTestRule.awaitText(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
