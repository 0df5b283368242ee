package com.obtero.istibdel

import android.Manifest
import com.parse.ParseTestReset
import org.robolectric.Shadows.shadowOf

/** The application Robolectric starts in tests: the real one, after a reset of the Parse SDK's static state. */
class TestIstibdelApplication : IstibdelApplication() {
    override fun onCreate() {
        ParseTestReset.reset()
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        super.onCreate()
    }
}
