package com.obtero.istibdel

import android.Manifest
import android.os.Looper
import com.parse.ParseTestReset
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method
import java.time.Duration

/** The application Robolectric starts in tests: the real one, after a reset of the Parse SDK's static state. */
class TestIstibdelApplication : IstibdelApplication(), TestLifecycleApplication {
    override fun onCreate() {
        ParseTestReset.reset()
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        super.onCreate()
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    /** Lets replies still on their way land on this test's screens, not during the next test's set-up. */
    override fun afterTest(method: Method) = repeat(8) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        Thread.sleep(25)
    }
}
