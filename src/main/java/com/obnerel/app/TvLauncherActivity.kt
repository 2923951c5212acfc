package com.obnerel.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

/** Android TV launcher entry point. Forwards to MainActivity and closes itself. */
class TvLauncherActivity : ComponentActivity() {
    /**
     * Runs no UI of its own; the extra lets MainActivity know it was opened from the TV launcher.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); startActivity(Intent(this, MainActivity::class.java).putExtra("from_tv_launcher", true)); finish() }
}
