package com.example.inkblotengine

import androidx.compose.runtime.Composable
import com.example.inkblotengine.demo.DemoScreen

/** The app's root, which MainActivity sets as its content. */
@Composable
fun InkLabApp() {
    DemoScreen()
}
