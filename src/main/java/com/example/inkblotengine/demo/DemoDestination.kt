package com.example.inkblotengine.demo

/** Demo-scope navigation. */
enum class DemoDestination { Main, Settings }
