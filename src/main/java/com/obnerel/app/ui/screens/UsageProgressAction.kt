package com.obnerel.app.ui.screens

/**
 * Returns the progress value fixed at construction, unchanged on every call.
 */
internal class UsageProgressAction(private val progress: Float) : () -> Float {
    override fun invoke(): Float {
        return progress
    }
}
