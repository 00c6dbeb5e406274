package uts.sdk.modules.apfReminder

import android.app.NotificationChannel

/**
 * NotificationChannel exists only from API level 26, so callers must check the SDK level first.
 */
object `IndexKt$$ExternalSyntheticApiModelOutline0`
{
    // 创建通知渠道
    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)

    @JvmStatic
    fun m() {}
}
