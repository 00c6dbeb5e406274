/*
 * Exercises the reminder functions that need no gateway. Scheduling sets an exact RTC_WAKEUP alarm
 * whose PendingIntent carries the booking fields, and the registered and cancel checks follow that
 * alarm. The receiver checks follow the package manager. Each has/request function mirrors or
 * opens a system setting. Exact alarms are allowed only where a test sets them.
 */
package uts.sdk.modules.apfReminder

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

// Scheduling, checking and cancelling reminders, the receiver diagnostics and the permission functions,
// through the *ByJs functions as the uni-app host calls them.
@RunWith(RobolectricTestRunner::class)
class LocalRemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun newProcess() {
        // Clears g_context so the plug-in starts as a fresh process would.
        g_context = null
    }

    /**
     * Every reminder here is for tank 2 with a 4320-minute (3-day) interval; only the id, date and
     * time vary.
     */
    private fun schedule(id: Int, date: String, time: String) =
        scheduleReminderByJs(id, "open1", "13900000000", 2, "综合液肥", "加肥", date, time, 4320, 1)

    @Test
    fun scheduleSetsAnExactAlarmAtTheStartOrSoonWhenPastAndNeedsThePermission() {
        // Exact alarms are not allowed yet, so scheduling is expected to return false and set
        // nothing.
        assertFalse(schedule(1, "2099-01-02", "08:30"))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(schedule(1, "2099-01-02", "08:30"))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        // The expected trigger time is 08:30 in the JVM's default zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse("2099-01-02 08:30")!!.time, alarm.triggerAtTime)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals("com.apf.reminder.TRIGGER", intent.action)
        assertEquals(APFReminderReceiver::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("reminderId", 0))
        assertEquals(2, intent.getIntExtra("tankNo", 0))
        assertEquals("加肥", intent.getStringExtra("remindInfo"))
        assertEquals(4320, intent.getIntExtra("intervalMinutes", 0))

        // A start in the past is expected to fire about 10 s later: the trigger must fall between
        // the time before the call plus 10 000 ms and the time after it plus 10 000 ms.
        val before = System.currentTimeMillis()
        assertTrue(schedule(2, "2020-01-01", "08:00"))
        val late = alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == 2 }
        assertTrue(late.triggerAtTime in before + 10_000..System.currentTimeMillis() + 10_000)
    }

    @Test
    fun aScheduledReminderIsRegisteredUntilCancelled() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        schedule(7, "2099-01-02", "08:30")
        assertTrue(isReminderRegisteredByJs(7))
        assertFalse(isReminderRegisteredByJs(8))

        assertTrue(cancelReminderByJs(7))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(isReminderRegisteredByJs(7))
        // A second cancel finds nothing and returns false.
        assertFalse(cancelReminderByJs(7))
    }

    @Test
    fun diagnosticsNameTheReceiverAndFollowItsEnabledState() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        schedule(1, "2099-01-02", "08:30")
        assertEquals(APFReminderReceiver::class.java.name, getReceiverClassNameByJs())
        assertTrue(checkReceiverEnabledByJs())

        // Disabling the component through the package manager is the state that
        // checkReceiverEnabledByJs is expected to report.
        app.packageManager.setComponentEnabledSetting(
            ComponentName(app, APFReminderReceiver::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        assertFalse(checkReceiverEnabledByJs())
    }

    @Test
    fun hasPermissionFunctionsFollowTheSystemState() {
        // Each has-function is expected to mirror one system state, checked both ways:
        // notifications enabled, exact alarms, drawing overlays, and ignoring battery
        // optimizations for this app's package.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertFalse(hasNotificationPermissionByJs())
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        assertTrue(hasNotificationPermissionByJs())

        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(hasExactAlarmPermissionByJs())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(hasExactAlarmPermissionByJs())

        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(hasOverlayPermissionByJs())
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(hasOverlayPermissionByJs())

        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations("Valsatec.Count", false)
        assertFalse(hasBackgroundPermissionByJs())
        power.setIgnoringBatteryOptimizations("Valsatec.Count", true)
        assertTrue(hasBackgroundPermissionByJs())
    }

    /**
     * Makes the given action, with a package: URI for this app, resolve to a settings activity;
     * without this, no activity answers that intent.
     */
    private fun settingsScreen(action: String) {
        val info = ResolveInfo()
        info.activityInfo = ActivityInfo()
        info.activityInfo.packageName = "com.android.settings"
        info.activityInfo.name = "com.android.settings.Settings"
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(action, Uri.fromParts("package", "Valsatec.Count", null)), info
        )
    }

    /**
     * Takes the next started activity off the queue, so each call returns a different one, and
     * null when none are left.
     */
    private fun nextScreen(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun requestFunctionsOpenTheSettingsScreenForThisPackage() {
        val forPackage = Uri.fromParts("package", "Valsatec.Count", null)
        // Nothing resolves yet, so no screen is expected to open.
        requestNotificationPermissionByJs()
        assertNull(nextScreen())

        // With only the app details screen resolvable, the notification and exact-alarm requests
        // are both expected to fall back to it.
        settingsScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        requestNotificationPermissionByJs()
        requestExactAlarmPermissionByJs()
        for (fallback in listOf(nextScreen()!!, nextScreen()!!)) {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.action)
            assertEquals(forPackage, fallback.data)
        }

        // Once their own screens resolve, each request opens its own action; the overlay and
        // battery requests are expected to open theirs without any registration.
        settingsScreen(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        settingsScreen(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        for ((request, action) in listOf(
            ::requestNotificationPermissionByJs to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            ::requestExactAlarmPermissionByJs to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            ::requestOverlayPermissionByJs to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            ::requestBackgroundPermissionByJs to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        )) {
            request()
            val screen = nextScreen()!!
            assertEquals(action, screen.action)
            assertEquals("Valsatec.Count", screen.data!!.schemeSpecificPart)
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that
            // is not an Activity.
            assertTrue(screen.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        // Each request opened exactly one screen.
        assertNull(nextScreen())
    }
}
