/*
 * Checks where the splash screen leads. With no Parse user logged in, it starts WelcomeActivity.
 * After a user made over REST logs in, a new splash screen starts MainActivity. nextStarted runs
 * the main looper until the start shows.
 */
package com.obtero.istibdel

import com.obtero.istibdel.activity.MainActivity
import com.obtero.istibdel.activity.SplashScreenActivity
import com.obtero.istibdel.activity.WelcomeActivity
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashOpensWelcomeForNobodyAndMainForAUser() {
        ParseUser.logOut()
        var splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertEquals(WelcomeActivity::class.java.name, nextStarted(splash).component!!.className)

        val phone = newUser()
        // newUser uses the phone number as both the username and the password.
        ParseUser.logIn(phone, phone)
        splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted(splash).component!!.className)
    }
}
