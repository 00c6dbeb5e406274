/*
 * Provides a static factory that builds an Android NotificationChannel from an id, a name and an
 * importance level.
 */
package uts.sdk.modules.apfReminder

import android.app.NotificationChannel

object NotificationChannelApi
{
    // 创建通知渠道
    @JvmStatic
    fun create(id: String, name: CharSequence, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)

    @JvmStatic
    fun m() {}
}
