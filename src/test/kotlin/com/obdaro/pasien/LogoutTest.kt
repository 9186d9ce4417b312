/*
 * Checks logout handling: following the portal logout link while a persistent token is stored
 * removes it, injects a script that revokes it and sends the push token, and lets that script's
 * own navigation to the logout page pass without a second revoke. With no token stored, the link
 * simply loads the logout page.
 */
package com.obdaro.pasien

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    private val logout = "${PORTAL}pages/logout.php"

    @Test
    fun everyLogoutForgetsAndRevokesTheToken() {
        val activity = launchApp().get()
        activity.prefs.edit().putString("fcm_token", "fcm-1").commit()
        // Two rounds in one activity show that revoking keeps working on every logout, not only
        // the first.
        for (token in listOf("first", "second")) {
            activity.prefs.edit().putString("persistent_auth_token", token).commit()
            assertTrue(activity.follow(logout))
            assertNull(activity.prefs.getString("persistent_auth_token", null))
            val script = activity.lastScript!!
            assertTrue(script.contains("fd.append('action','revoke');") && script.contains("fd.append('token',\"$token\");"))
            assertTrue(script.contains("logoutFd.append('fcm_token',\"fcm-1\");"))
            // The script's own navigation to the logout page goes through without a second revoke.
            assertFalse(activity.follow(logout))
            // An unchanged last script proves that the second follow injected nothing.
            assertEquals(script, activity.lastScript)
        }
    }

    @Test
    fun logoutWithoutTokenLoadsLogoutPageAndLaterLogoutsStillRevoke() {
        val activity = launchApp().get()
        // With no token the client loads the page itself, upgrading the http link to the https
        // portal URL.
        assertTrue(activity.follow("http://klinik-sentosa.example/pasienrspm/pages/logout.php"))
        assertEquals(logout, activity.loaded)
        activity.prefs.edit().putString("persistent_auth_token", "later").commit()
        assertTrue(activity.follow(logout))
        assertTrue(activity.lastScript!!.contains("fd.append('token',\"later\");"))
    }
}
