/*
 * Smallest start-up check: launching the app once leaves the database holding just the guide row,
 * whose names are printed for the log.
 */
package com.example

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun startOpensTheDatabaseAndRegistersTheGuide() {
        startWithGuide()
        println("Documents: " + rows().map { it.name })
        assertEquals(listOf("Welcome to Antify Scan"), rows().map { it.name })
    }
}
