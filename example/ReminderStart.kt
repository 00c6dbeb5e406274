/*
 * Runs the plug-in end to end under Robolectric on a seed of bookings. It starts a gateway from
 * the seed and re-registers the reminders of the first user in 5_UserBooking. It then prints the
 * resulting alarms, fires the earliest one, and prints the notification, the 10_RemindLog rows,
 * the booking's new date and the alarms left. Each background step is awaited through the
 * plug-in's log before its result is read.
 */
package uts.sdk.modules.apfReminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

// The start: does the host's part (the uni-app page, the user in the system settings, and Android)
// around the plug-in, on the bookings in example/bookings.json or the file that -Dbookings names.
@RunWith(RobolectricTestRunner::class)
class ReminderStart {
    /**
     * Robolectric's record of every alarm the plug-in sets; printAlarms and the firing below both
     * read it.
     */
    private val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
    /**
     * Trigger times are printed as Shanghai wall-clock time, whatever the JVM's default zone is.
     */
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }

    private fun printAlarms() = alarms.scheduledAlarms.sortedBy { it.triggerAtTime }.forEach {
        val intent = shadowOf(it.operation).savedIntent
        println("  ${time.format(Date(it.triggerAtTime))}  #${intent.getIntExtra("reminderId", 0)}  ${intent.getStringExtra("remindInfo")}")
    }

    @Test
    fun run() {
        val seed = File(System.getProperty("bookings", "example/bookings.json")).readText()
        val gateway = startGateway(seed)
        val user = JSONObject(seed).getJSONArray("5_UserBooking").getJSONObject(0)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)

        reRegisterAllRemindersByJs(user.getString("openID"), user.getString("TelNumber"))
        awaitLog("重新注册完成", 1)
        println("Alarms registered for ${user.getString("openID")} (Asia/Shanghai):")
        printAlarms()

        // This is the alarm with the lowest trigger time; when none is registered, the run prints
        // a line and ends.
        val earliest = alarms.peekNextScheduledAlarm() ?: return println("No alarm to fire.")
        // The PendingIntent's request code is the booking id, which is used below to find the
        // fired booking.
        val id = shadowOf(earliest.operation).requestCode
        alarms.fireAlarm(earliest)
        // Delivers the broadcast that the fired alarm posted to the main looper; the receiver then
        // works on its own thread.
        shadowOf(Looper.getMainLooper()).idle()
        awaitReceiverRuns(1)

        println("Fired #$id. Notification shown:")
        for (shown in shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications) {
            println("  ${shown.extras.getString(Notification.EXTRA_TITLE)}: ${shown.extras.getString(Notification.EXTRA_TEXT)}")
        }
        println("10_RemindLog rows:")
        gateway.rows("10_RemindLog").forEach { println("  $it") }
        val booking = gateway.rows("5_UserBooking").first { it.optInt("id") == id }
        println("Booking #$id now: reminderDate ${booking.getString("reminderDate")}, reminderTime ${booking.getString("reminderTime")}")
        println("Alarms registered now:")
        printAlarms()
        gateway.stop()
    }
}
