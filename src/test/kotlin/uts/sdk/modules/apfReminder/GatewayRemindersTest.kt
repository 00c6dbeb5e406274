/*
 * Drives the gateway-backed reminder functions against a CloudBaseStandIn seeded per test:
 * re-registering from 5_UserBooking, manual triggering, the test broadcast, and a fired alarm that
 * moves its booking. gateway() sets apf.cloudbase.url to the newest gateway and keeps each one for
 * stopping after the test. Background work is awaited through log counts. These counts add up over
 * a whole test, so later waits ask for higher totals.
 */
package uts.sdk.modules.apfReminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import cloudbase.CloudBaseStandIn
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

// Re-registering, triggering, the test broadcast and a fired alarm against the CloudBase stand-in.
@RunWith(RobolectricTestRunner::class)
class GatewayRemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val gateways = ArrayList<CloudBaseStandIn>()

    @Before
    fun newProcess() {
        // Clears g_context and allows exact alarms, so each test starts as a new process with that
        // permission granted.
        g_context = null
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @After
    fun stopGateways() = gateways.forEach { it.stop() }

    private fun gateway(seed: String, password: String = CLOUDBASE_PASS) =
        startGateway(seed, CLOUDBASE_USER, password).also { gateways.add(it) }

    /**
     * Returns today plus offset days as yyyy-MM-dd in zone; for example, offset 1 at 23:30 on the
     * 5th in Shanghai gives the 6th.
     */
    private fun day(offset: Int, zone: TimeZone = TimeZone.getDefault()): String {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        format.timeZone = zone
        return format.format(Date(System.currentTimeMillis() + offset * 86_400_000L))
    }

    private val shanghai = TimeZone.getTimeZone("Asia/Shanghai")

    /**
     * Expected trigger times are Shanghai wall-clock times, so parsing them here keeps them
     * independent of the JVM's zone.
     */
    private fun shanghaiMs(dateTime: String): Long {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        format.timeZone = shanghai
        return format.parse(dateTime)!!.time
    }

    /**
     * A booking row as the gateway stores it; reminderTime carries seconds, and intervalDays 3 is
     * expected back as 4320 minutes (3 × 1440).
     */
    private fun booking(id: Int, tankNo: Int, product: String, date: String, enabled: Int, openID: String = "o1") =
        """{"id":$id,"openID":"$openID","TelNumber":"139","tankNo":$tankNo,"productName":"$product",
           "reminderDate":"$date","reminderTime":"08:00:00","intervalDays":3,"fusionDosage":3.0,"isReminderEnabled":$enabled}"""

    /**
     * Fails unless exactly one alarm has id as its request code, which is the booking id.
     */
    private fun alarmOf(id: Int) = alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == id }

    private val Notification.text get() = extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun reRegisterSetsOneAlarmPerEnabledBookingWithTankAndDose() {
        gateway(
            """{"5_UserBooking":[${booking(11, 1, "综合液肥", day(1, shanghai), 1)},${booking(12, 2, "换水", day(2, shanghai), 1)},
               ${booking(13, 1, "促色铁肥", day(1, shanghai), 0)},${booking(14, 1, "微量元素", "2020-01-01", 1)},
               ${booking(15, 1, "硝态氮", day(1, shanghai), 1, "o2")}],
               "2_TankInfo":[{"TelNumber":"139","tankNo":1,"tankName":"客厅缸"}]}"""
        )
        // An alarm already set for the disabled booking 13, which re-registering is expected to
        // remove.
        scheduleReminderByJs(13, "o1", "139", 1, "促色铁肥", "旧提醒", "2099-01-01", "08:00", 4320, 1)

        reRegisterAllRemindersByJs("o1", "139")
        awaitLog("重新注册完成", 1)

        // Only 11 and 12 remain: 13 is disabled, 14 lies in the past and 15 belongs to openID o2.
        assertEquals(listOf(11, 12), alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted())
        val fertilise = alarmOf(11)
        assertEquals(AlarmManager.RTC_WAKEUP, fertilise.type)
        assertEquals(shanghaiMs("${day(1, shanghai)} 08:00"), fertilise.triggerAtTime)
        val extras = shadowOf(fertilise.operation).savedIntent
        // The tank name comes from the 2_TankInfo row for tank 1 and TelNumber 139, and the dose
        // comes from fusionDosage.
        assertEquals("今天您的(客厅缸)应该加综合液肥3.0mL喽(≈2泵)", extras.getStringExtra("remindInfo"))
        assertEquals(4320, extras.getIntExtra("intervalMinutes", 0))
        assertEquals("08:00", extras.getStringExtra("startTime"))
        assertEquals("今天您的缸该换水喽", shadowOf(alarmOf(12).operation).savedIntent.getStringExtra("remindInfo"))
    }

    @Test
    fun triggerShowsTheNotificationAndLogsItOrCachesTheLogWhenSignInIsRefused() {
        val gateway = gateway("{}")
        assertTrue(triggerReminderByJs(5, "o1", "139", 1, "综合液肥", "加肥"))
        awaitLog("写入完成", 1)
        assertEquals("手工触发：综合液肥 - 加肥", notifications.single().text)
        val row = gateway.rows("10_RemindLog").single()
        assertEquals("手工触发：综合液肥 - 加肥", row.getString("RemindInfo"))
        assertEquals("o1", row.getString("openID"))
        assertEquals(1, row.getInt("tankNo"))

        // This gateway accepts only the password "another", so sign-in with CLOUDBASE_PASS is
        // refused and the log is expected in the SharedPreferences cache.
        val refusing = gateway("{}", password = "another")
        assertTrue(triggerReminderByJs(6, "o1", "139", 1, "硝态氮", "加肥"))
        // The count is two in all, because the first trigger's log is included.
        awaitLog("写入完成", 2)
        assertTrue(refusing.rows("10_RemindLog").isEmpty())
        val cache = app.getSharedPreferences("APFReminderCache", Context.MODE_PRIVATE).getString("remindLog_cache", "")!!
        assertTrue(cache, cache.contains("手工触发：硝态氮 - 加肥"))
    }

    @Test
    fun triggerAndReRegisterReturnAtOnceWhileTheGatewayDoesNotAnswer() {
        gateway("{}")
        // This socket is bound but never accepted, so connections open yet get no reply. Both
        // calls must still return within 5 s, and the notification must already be shown.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("apf.cloudbase.url", "http://127.0.0.1:${silent.localPort}")
            val started = System.currentTimeMillis()
            assertTrue(triggerReminderByJs(7, "o1", "139", 1, "综合液肥", "加肥"))
            reRegisterAllRemindersByJs("o1", "139")
            assertTrue(System.currentTimeMillis() - started < 5_000)
            assertEquals("手工触发：综合液肥 - 加肥", notifications.single().text)
        }
        // The background work is expected to finish once the socket has been closed.
        awaitLog("写入完成", 1)
        awaitLog("重新注册完成", 1)
    }

    @Test
    fun testBroadcastRunsTheReceiver() {
        val gateway = gateway("{}")
        assertTrue(sendTestBroadcastByJs())
        shadowOf(Looper.getMainLooper()).idle()
        awaitReceiverRuns(1)

        val shown = notifications.single()
        assertEquals("堂主来提醒你啦", shown.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shown.text!!.contains("测试广播"))
        assertEquals("测试广播", gateway.rows("10_RemindLog").single().getString("RemindProduct"))
    }

    @Test
    fun aFiredAlarmNotifiesLogsMovesTheBookingAndRegistersAgainUnlessDisabled() {
        val gateway = gateway(
            """{"5_UserBooking":[${booking(21, 1, "综合液肥", day(1, shanghai), 1)},${booking(22, 1, "促色铁肥", day(3), 1)}]}"""
        )
        reRegisterAllRemindersByJs("o1", "139")
        awaitLog("重新注册完成", 1)

        // Firing posts the alarm's broadcast to the main looper, and idling the looper delivers
        // it.
        alarms.fireAlarm(alarmOf(21))
        shadowOf(Looper.getMainLooper()).idle()
        awaitReceiverRuns(1)

        assertEquals("提醒：综合液肥 - 今天您的(缸)应该加综合液肥3.0mL喽(≈2泵)", notifications.single().text)
        assertEquals("综合液肥", gateway.rows("10_RemindLog").single().getString("RemindProduct"))
        val moved = gateway.rows("5_UserBooking")[0]
        // The booking moves from tomorrow by 3 interval days to day 4, keeps reminderTime without
        // seconds, and is registered again at 08:00 Shanghai.
        assertEquals(day(4), moved.getString("reminderDate"))
        assertEquals("08:00", moved.getString("reminderTime"))
        assertEquals(shanghaiMs("${day(4)} 08:00"), alarmOf(21).triggerAtTime)
        alarmOf(22)

        val disabled = gateway.rows("5_UserBooking")[1]
        // rows() copies the list but returns the stored JSONObjects, so this edits the gateway's
        // row directly, as a console would.
        disabled.put("isReminderEnabled", 0)
        alarms.fireAlarm(alarmOf(22))
        shadowOf(Looper.getMainLooper()).idle()
        awaitReceiverRuns(2)

        // The disabled booking is expected to show nothing, log nothing and keep its date.
        assertEquals(1, notifications.size)
        assertEquals(1, gateway.rows("10_RemindLog").size)
        assertEquals(day(3), disabled.getString("reminderDate"))
    }
}
