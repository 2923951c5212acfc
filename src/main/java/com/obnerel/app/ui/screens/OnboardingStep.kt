/*
 * Onboarding stages; the action classes here move between them through the shared step state.
 */
package com.obnerel.app.ui.screens

internal enum class OnboardingStep { CHOOSE, BACKUP, RESTORE, LOGGING_IN }
