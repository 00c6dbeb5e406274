/*
 * Checks that the app under test carries this app's package id and declares exactly one receiver,
 * APFReminderReceiver, which the plug-in reports as enabled.
 */
package uts.sdk.modules.apfReminder

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLoadTest {
    @Test
    fun runsAsValsatecCountWithTheManifestReceiverEnabled() {
        // Clears g_context so the plug-in starts as a fresh process would.
        g_context = null
        val app = RuntimeEnvironment.getApplication()
        assertEquals(Valsatec.Count.BuildConfig.APPLICATION_ID, app.packageName)
        val receivers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS).receivers!!
        assertEquals(APFReminderReceiver::class.java.name, receivers.single().name)
        assertTrue(checkReceiverEnabledByJs())
    }
}
