/*
 * Decides between the TV and mobile layouts and persists the user's choice. The choice is saved by
 * enum name in a private preferences file and read back with AUTOMATIC as the fallback.
 * usesTvLayout gathers the UI mode, the leanback or television features and the touch and dpad
 * hardware, then hands them with that choice to shouldUseTvLayout. Saving a choice relaunches
 * MainActivity in a cleared new task.
 */
package com.obnerel.app

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration

fun Context.deviceLayoutPreference(): DeviceLayoutPreference =
    runCatching {
        val value = getSharedPreferences("teixugo_local_settings", Context.MODE_PRIVATE)
            .getString("device_layout", DeviceLayoutPreference.AUTOMATIC.name)
        // A missing key yields the AUTOMATIC default, and an unknown stored name makes valueOf
        // throw, which runCatching turns into AUTOMATIC.
        DeviceLayoutPreference.valueOf(value!!)
    }.getOrDefault(DeviceLayoutPreference.AUTOMATIC)

fun Context.changeDeviceLayout(preference: DeviceLayoutPreference) {
    getSharedPreferences("teixugo_local_settings", Context.MODE_PRIVATE)
        .edit()
        .putString("device_layout", preference.name)
        .apply()
    // Relaunch the main screen in a fresh task so the new layout is applied.
    startActivity(
        Intent(this, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
    )
}

fun Context.usesTvLayout(fromTvLauncher: Boolean = false): Boolean {
    // If the service is unavailable, modeType is null, so only the other signals can select the TV
    // layout.
    val modeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return shouldUseTvLayout(
        modeType = modeManager?.currentModeType,
        configurationUiMode = resources.configuration.uiMode,
        leanback = packageManager.hasSystemFeature(
            PackageManager.FEATURE_LEANBACK
        ) || packageManager.hasSystemFeature(
            PackageManager.FEATURE_TELEVISION
        ),
        remoteWithoutTouchscreen = resources.configuration.touchscreen ==
            Configuration.TOUCHSCREEN_NOTOUCH &&
            resources.configuration.navigation ==
            Configuration.NAVIGATION_DPAD,
        fromTvLauncher = fromTvLauncher,
        preference = deviceLayoutPreference()
    )
}

/**
 * Takes plain values instead of a Context; a TV or MOBILE preference ignores every other argument.
 */
fun shouldUseTvLayout(
    modeType: Int?,
    configurationUiMode: Int,
    leanback: Boolean = false,
    remoteWithoutTouchscreen: Boolean = false,
    fromTvLauncher: Boolean = false,
    preference: DeviceLayoutPreference = DeviceLayoutPreference.AUTOMATIC
): Boolean =
    when (preference) {
        DeviceLayoutPreference.TV -> true
        DeviceLayoutPreference.MOBILE -> false
        // Any single signal is enough. For example, a device without leanback whose input is dpad
        // navigation with no touchscreen gets the TV layout.
        DeviceLayoutPreference.AUTOMATIC ->
            fromTvLauncher ||
                remoteWithoutTouchscreen ||
                leanback ||
                modeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                (configurationUiMode and Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_TELEVISION
    }
