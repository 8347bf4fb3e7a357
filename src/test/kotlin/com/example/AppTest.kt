/*
 * Base for the Robolectric tests. start launches MainActivity as the system does and fetches the
 * ViewModel the activity made, rows reads the table straight from the database, and await polls a
 * condition while draining the main looper. resetSingletons runs after each test, so the next test
 * builds a fresh database and a factory bound to its own Application.
 */
package com.example

import android.app.Application
import android.os.Looper

import androidx.lifecycle.ViewModelProvider

import com.example.data.AppDatabase
import com.example.data.Document
import com.example.viewmodel.ScannerViewModel

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Starts the app as a user does and reads what it stored. */
abstract class AppTest {

    protected val app: Application get() = RuntimeEnvironment.getApplication()

    /** Launches MainActivity and returns the ViewModel that it created. */
    protected fun start(): ScannerViewModel {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Same activity and same class, so the provider hands back the instance built in onCreate
        // instead of making a new one.
        return ViewModelProvider(activity)[ScannerViewModel::class.java]
    }

    /** Starts the app and waits until the first-run guide is registered. */
    protected fun startWithGuide(): ScannerViewModel = start().also { await<Any> { rows().singleOrNull() } }

    /**
     * first() takes one emission, the table as it stands now, and then stops collecting.
     */
    protected fun rows(): List<Document> =
        runBlocking { AppDatabase.getDatabase(app).documentDao().getAllDocuments().first() }

    /** Runs the main looper until value gives non-null; the work itself runs on other threads. */
    protected fun <T : Any> await(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    @After
    fun resetSingletons() {
        // The factory keeps the first test's Application, and the database outlives a test
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        // Closed before INSTANCE is cleared, so no open connection is left behind.
        AppDatabase.getDatabase(app).close()
        ReflectionHelpers.setStaticField(AppDatabase::class.java, "INSTANCE", null)
    }
}
