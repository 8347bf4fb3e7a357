/*
 * Opens the app's screen and builds the scanner ViewModel scoped to this activity; the activity
 * shows nothing itself, and a recreated activity gets the same ViewModel back.
 */
package com.example

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

import com.example.viewmodel.ScannerViewModel

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creating the ViewModel opens the database and starts the first-run guide
        ViewModelProvider(this)[ScannerViewModel::class.java]
    }
}
