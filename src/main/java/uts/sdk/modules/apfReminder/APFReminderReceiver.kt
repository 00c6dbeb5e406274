/*
 * Handles a reminder alarm broadcast by reading the booking fields from the intent extras and
 * doing all the work on a background thread. That thread checks whether the reminder is still
 * enabled, shows a notification, writes a log entry, and stores the next booking date and time. It
 * then cancels the reminders for all of the user's bookings and registers them again for the
 * enabled ones. goAsync keeps the broadcast alive until the finally block calls finish, so every
 * path, including the early return and exceptions, must reach that block.
 */
package uts.sdk.modules.apfReminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import io.dcloud.uts.Math
import io.dcloud.uts.numberEquals
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 提醒广播接收器
 */
class APFReminderReceiver : BroadcastReceiver() {
    /**
     * Each new instance overwrites the shared g_receiverClassName with its runtime class name, so
     * a subclass records its own name rather than this one.
     */
    init {
        // 获取真实的类名
        g_receiverClassName = this.javaClass.name;

        Log.i("APFReminder", "[APFReminderReceiver] 构造函数 - 真实类名: ${g_receiverClassName}");
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("APFReminder", "[APFReminderReceiver] ===== 收到提醒广播 =====");
        Log.i("APFReminder", "[APFReminderReceiver] Intent Action: ${intent.action}");

        // 调用 goAsync() 来延长广播接收器的生命周期
        val pendingResult = goAsync();

        // 在异步线程中处理所有逻辑
        Thread {
            try {
                // 设置线程优先级
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // 获取参数
                val reminderId = intent.getIntExtra("reminderId", 0);
                // Missing string extras become empty strings and missing int extras become 0, so
                // the queries below still run with those values.
                val openID = intent.getStringExtra("openID") ?: "";
                val telNumber = intent.getStringExtra("telNumber") ?: "";
                val tankNo = intent.getIntExtra("tankNo", 0);
                val productName = intent.getStringExtra("productName") ?: "";
                val remindInfo = intent.getStringExtra("remindInfo") ?: "";
                val intervalMinutes = intent.getIntExtra("intervalMinutes", 0);
                // When the intent carries no start time, the next booking is stored for 08:00.
                val startTime = intent.getStringExtra("startTime") ?: "08:00";

                Log.i("APFReminder", "[APFReminderReceiver] 参数解析: reminderId=${reminderId}, openID=${openID}, tankNo=${tankNo}");

                // 1. 查询提醒是否启用
                Log.i("APFReminder", "[APFReminderReceiver] 1. 检查提醒是否启用...");
                val isEnabled = checkReminderEnabledSync(context, openID, telNumber, tankNo, productName);

                // Only a value equal to 0 skips the reminder; any other value goes on to notify
                // and reschedule.
                if (numberEquals(isEnabled, 0)) {
                    Log.i("APFReminder", "[APFReminderReceiver] isReminderEnabled=0，跳过提醒");
                    // finish() 由 finally 统一调用
                    return@Thread;
                }

                // 2. 获取当前日期和时分秒
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                // Both formats use the device's default time zone, so the logged date and time are
                // local.
                val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA);
                val todayStr = dateFormat.format(Date());
                val timeStr = timeFormat.format(Date());

                // 3. 显示通知
                val alertMessage = "提醒：${productName} - ${remindInfo}";
                Log.i("APFReminder", "[APFReminderReceiver] 3. 显示通知...");
                showNotification(context, reminderId, alertMessage);

                // 4. 写日志
                Log.i("APFReminder", "[APFReminderReceiver] 4. 写入日志到数据库...");
                writeRemindLogSync(context, openID, telNumber, tankNo, todayStr, timeStr, productName, alertMessage);

                // 5. 计算下次提醒日期
                Log.i("APFReminder", "[APFReminderReceiver] 5. 计算下次提醒日期...");
                // Rounded to whole days, so 4320 minutes gives 3 days and 2000 minutes gives 1.
                val intervalDays = Math.round(intervalMinutes / 1440.0);
                // The user's other booking dates are passed to calculateNextReminderDate alongside
                // today's date and the interval in days.
                val otherBookingDays = queryOtherBookingsDatesSync(context, openID, telNumber, tankNo, productName);

                val nextReminderDate = calculateNextReminderDate(
                    productName,
                    todayStr,
                    intervalDays,
                    otherBookingDays
                );

                Log.i("APFReminder", "[APFReminderReceiver] 下次提醒日期: ${nextReminderDate}, 时间: ${startTime}");

                // 6. 更新数据库中的预约日期
                Log.i("APFReminder", "[APFReminderReceiver] 6. 更新数据库中的预约日期...");
                // The new date has to be stored before all bookings are queried, so that the
                // re-registered alarm for this booking uses the updated date.
                updateBookingScheduleSync(context, openID, telNumber, tankNo, productName, nextReminderDate, startTime);

                // 7. 查询该用户下所有预约记录
                Log.i("APFReminder", "[APFReminderReceiver] 7. 查询用户所有预约记录...");
                val allBookings = queryAllBookingsSync(context, openID, telNumber);

                // 8. 清空所有已注册的提醒
                Log.i("APFReminder", "[APFReminderReceiver] 8. 清空所有已注册的提醒...");
                // Every booking's reminder is cancelled, enabled or not, before only the enabled
                // ones are registered again.
                cancelAllReminders(context, allBookings);

                // 9. 过滤出启用的预约记录
                val validBookings = JSONArray();
                for (i in 0 until allBookings.length()) {
                    val booking: JSONObject = allBookings.getJSONObject(i);
                    // A booking without the isReminderEnabled field counts as disabled, because
                    // optInt returns the default 0; only the value 1 is kept.
                    if (booking.optInt("isReminderEnabled", 0) == 1) {
                        validBookings.put(booking);
                    }
                }
                Log.i("APFReminder", "[APFReminderReceiver] 过滤出 ${validBookings.length()} 条启用的预约记录");

                // 10. 注册所有有效的提醒
                Log.i("APFReminder", "[APFReminderReceiver] 10. 注册所有启用的预约提醒，共 ${validBookings.length()} 条");
                registerAllReminders(context, validBookings, openID, telNumber);

            } catch (e: Exception) {
                // Only the message is logged and the exception is swallowed, while finally still
                // releases the pending result.
                Log.e("APFReminder", "[APFReminderReceiver] 执行异常: ${e.message}");
            } finally {
                // 在异步任务完成后，调用 finish() 来通知系统
                pendingResult.finish();
                Log.i("APFReminder", "[APFReminderReceiver] ✅ 异步任务完成，释放PendingResult");
            }
        }.apply {
            // 设置较低优先级
            priority = Thread.MIN_PRIORITY;
        }.start();
    }
}
