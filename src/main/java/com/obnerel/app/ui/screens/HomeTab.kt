package com.obnerel.app.ui.screens

/**
 * Private to this file, so no other file can reference these tabs.
 */
private enum class HomeTab { HOME, SERVERS, SETTINGS, PLANS }
