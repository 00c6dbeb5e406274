package uts.sdk.modules.apfReminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.charCodeAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.indexOf
import io.dcloud.uts.parseInt
import io.dcloud.uts.replace
import io.dcloud.uts.split
import io.dcloud.uts.substring
import io.dcloud.uts.toFixed
import io.dcloud.uts.toString

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * APF提醒原生插件 - UTS Android 版本
 * 使用 AlarmManager 注册精确闹钟提醒
 */

// 云开发配置常量
val CLOUDBASE_ENV = "your-env-id"
/**
 * Joined to CLOUDBASE_ENV with a dot to form the default gateway base URL that every request below
 * starts from.
 */
val CLOUDBASE_API = "api.tcloudbasegateway.com"
/**
 * Sent with CLOUDBASE_PASS as the JSON body of each /auth/v1/signin call; every network function
 * signs in again rather than reusing an earlier token.
 */
val CLOUDBASE_USER = "YOUR_CLOUDBASE_USERNAME"
val CLOUDBASE_PASS = "YOUR_CLOUDBASE_PASSWORD"
// 网关地址：系统属性 apf.cloudbase.url 可指向另一网关
val CLOUDBASE_URL: String get() = System.getProperty("apf.cloudbase.url", "https://${CLOUDBASE_ENV}.${CLOUDBASE_API}")

// BroadcastReceiver 相关常量
val ACTION_TRIGGER = "com.apf.reminder.TRIGGER"
/**
 * Shared by showNotification and triggerReminder. Once a channel with this id exists, later
 * createNotificationChannel calls with the same id do not change its vibration or do-not-disturb
 * settings, so whichever function runs first fixes them.
 */
val CHANNEL_ID = "apf_reminder_channel"
/**
 * Channel label the user sees in the system notification settings.
 */
val CHANNEL_NAME = "加肥提醒"
/**
 * Title of every notification this module posts.
 */
val REMINDER_TITLE = "堂主来提醒你啦"

// 缓存的应用上下文
var g_context: Context? = null

// 缓存的接收器类名
var g_receiverClassName: String? = null

// 写入提醒日志到数据库（同步方式，失败时保存到本地缓存）
fun writeRemindLogSync(
	context: Context,
	openID: String,
	telNumber: String,
	tankNo: Number,
	remindDate: String,
	remindTime: String,
	productName: String,
	content: String
) {
	// 允许在主线程执行网络操作
	android.os.StrictMode.setThreadPolicy(
		android.os.StrictMode.ThreadPolicy.Builder().permitAll().build()
	)

	// Logs one reminder to 10_RemindLog in two requests: a sign-in that returns access_token, then
	// a POST of the record with that token. Every failure path ends in cacheRemindLogLocally with
	// the same arguments: a non-200 login, an empty token, a status other than 200 or 201, or any
	// exception. A record is therefore either sent or appended to the local cache unless caching
	// also fails. The StrictMode policy set above applies to the calling thread and remains after
	// return.
	Log.i("APFReminder", "[WriteLogSync] ===== 开始写入数据库 =====")

	// Declared outside the try so the finally block can disconnect whichever connections were
	// opened, even when an exception strikes before the second one exists.
	var loginConnection: HttpURLConnection? = null
	var dataConnection: HttpURLConnection? = null
	try {
		// 1. 先登录获取token
		Log.i("APFReminder", "[WriteLogSync] 1. 登录CloudBase...")
		val loginUrl = "${CLOUDBASE_URL}/auth/v1/signin"
		loginConnection = URL(loginUrl).openConnection() as HttpURLConnection
		loginConnection.requestMethod = "POST"
		loginConnection.setRequestProperty("Content-Type", "application/json")
		// Connect and read timeouts of 45 s apply to each of the two requests separately, so a
		// stalled gateway can hold the calling thread for several of these periods.
		loginConnection.connectTimeout = 45000
		loginConnection.readTimeout = 45000

		val loginJson = JSONObject()
		loginJson.put("username", CLOUDBASE_USER)
		loginJson.put("password", CLOUDBASE_PASS)
		// doOutput has to be set before outputStream is requested; fetching the stream is what
		// makes the connection send a request body.
		loginConnection.doOutput = true
		// DataOutputStream.writeBytes keeps only the low byte of each char, so this login body is
		// correct only while username and password are ASCII; the record write further down uses a
		// UTF-8 writer instead.
		val dos = DataOutputStream(loginConnection.outputStream)
		dos.writeBytes(loginJson.toString())
		dos.flush()
		dos.close()

		// Reading responseCode sends the request and blocks until the status line arrives.
		val loginResponseCode = loginConnection.responseCode
		Log.i("APFReminder", "[WriteLogSync] 登录响应码: $loginResponseCode")

		// Only exactly 200 counts as a successful login; any other status sends the record
		// straight to the local cache without attempting the write.
		if (loginResponseCode != 200) {
			Log.e("APFReminder", "[WriteLogSync] ❌ 登录失败，响应码: $loginResponseCode")
			// 登录失败，保存到本地缓存
			cacheRemindLogLocally(context, openID, telNumber, tankNo, remindDate, remindTime, productName, content)
			return
		}

		// Lines are concatenated without their line breaks, which leaves the JSON reply intact.
		val reader = BufferedReader(InputStreamReader(loginConnection.inputStream))
		val response = StringBuilder()
		var line: String?
		while (reader.readLine().also { line = it } != null) {
			response.append(line)
		}
		reader.close()

		val json = JSONObject(response.toString())
		// optString yields an empty string when access_token is absent, and the length test below
		// treats that as a failed login.
		val token = json.optString("access_token")

		if (token == null || token.length <= 0) {
			Log.e("APFReminder", "[WriteLogSync] ❌ 获取token失败")
			// Token获取失败，保存到本地缓存
			cacheRemindLogLocally(context, openID, telNumber, tankNo, remindDate, remindTime, productName, content)
			return
		}

		Log.i("APFReminder", "[WriteLogSync] Token获取成功")

		// 2. 写入数据库
		Log.i("APFReminder", "[WriteLogSync] 2. 写入数据库...")
		// The record goes in as one JSON object per POST to the REST path ending in the table
		// name.
		val addUrl = "${CLOUDBASE_URL}/v1/rdb/rest/10_RemindLog"
		Log.i("APFReminder", "[WriteLogSync] API URL: $addUrl")

		dataConnection = URL(addUrl).openConnection() as HttpURLConnection
		dataConnection.requestMethod = "POST"
		// The body is written as UTF-8 to match the charset declared here, so Chinese product
		// names and content arrive intact.
		dataConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
		dataConnection.setRequestProperty("Authorization", "Bearer $token")
		dataConnection.setRequestProperty("Accept", "application/json")
		dataConnection.connectTimeout = 45000
		dataConnection.readTimeout = 45000

		// Keys are sent exactly as written, mixed case included, and openID is stored twice: under
		// openID and under _openid.
		val remindLogJson = JSONObject()
		remindLogJson.put("openID", openID)
		remindLogJson.put("TelNumber", telNumber)
		remindLogJson.put("tankNo", tankNo)
		remindLogJson.put("RemindDate", remindDate)
		remindLogJson.put("RemindTime", remindTime)
		remindLogJson.put("RemindProduct", productName)
		remindLogJson.put("RemindInfo", content)
		remindLogJson.put("_openid", openID)

		val jsonParam = remindLogJson.toString()
		Log.i("APFReminder", "[WriteLogSync] 请求数据: $jsonParam")

		dataConnection.doOutput = true
		val writer = BufferedWriter(
			OutputStreamWriter(dataConnection.outputStream, "UTF-8")
		)
		writer.write(jsonParam)
		writer.flush()
		writer.close()

		val responseCode = dataConnection.responseCode

		// Both 200 and 201 count as success for the insert; any other status is logged with its
		// body and the record is cached.
		if (responseCode != 200 && responseCode != 201) {
			// 读取错误响应体以便排查
			var errorBody = ""
			// The error body is read only for the log, so a failure while reading it must not stop
			// the fallback to the local cache below.
			try {
				val errorStream = dataConnection.errorStream
				if (errorStream != null) {
					val errorReader = BufferedReader(InputStreamReader(errorStream))
					val errSb = StringBuilder()
					var errLine: String?
					while (errorReader.readLine().also { errLine = it } != null) {
						errSb.append(errLine)
					}
					errorReader.close()
					errorBody = errSb.toString()
				}
			} catch (ex: Exception) {
				Log.e("APFReminder", "[WriteLogSync] 读取错误响应体失败: ${ex.message}")
			}
			Log.e("APFReminder", "[WriteLogSync] ❌ 数据库写入失败，响应码: $responseCode, 错误信息: $errorBody")
			// 写入失败，保存到本地缓存作为备份
			cacheRemindLogLocally(context, openID, telNumber, tankNo, remindDate, remindTime, productName, content)
		} else {
			Log.i("APFReminder", "[WriteLogSync] ✅ 数据库写入成功，响应码: $responseCode")
		}

	} catch (e: Exception) {
		// Any exception in either phase, such as a timeout or a login reply that is not valid
		// JSON, also ends with the record cached locally.
		Log.e("APFReminder", "[WriteLogSync] ❌ 异常: ${e.message}")
		// 发生异常，保存到本地缓存作为备份
		cacheRemindLogLocally(context, openID, telNumber, tankNo, remindDate, remindTime, productName, content)
	} finally {
		// Disconnects both connections in finally; one never opened is still null and the ?. call
		// skips it.
		loginConnection?.disconnect()
		dataConnection?.disconnect()
		Log.i("APFReminder", "[WriteLogSync] ===== 写入完成 =====")
	}
}

// 标准化日期字符串（确保格式一致）
fun normalizeDate(dateStr: String): String {
	// Empty input returns "" at once. Otherwise the value is trimmed and NFKC-normalised, which
	// turns full-width digits into ASCII, and then every character except 0-9 and '-' is removed.
	if (dateStr == "" || dateStr.length == 0) {
		return ""
	}
	// 去除首尾空格并做 NFKC 规范化
	var normalized = Normalizer.normalize(dateStr.trim(), Normalizer.Form.NFKC)
	// 只保留数字和'-'
	normalized = normalized.replace(UTSRegExp("[^\\d-]", "g"), "")
	// Example: '１２－０５ ' becomes '12-05' after trim and NFKC. '12/05' becomes '1205', so values
	// that use another separator never equal '-' separated ones.
	return normalized
}

// 判断产品属于哪个分组
// 分组1: 综合液肥、硝态氮、精华磷、浓缩钾、自由师肥
// 分组2: 促色铁肥
// 分组3: 微量元素
fun getProductGroup(productName: String): Int {
	// Classifies by substring search in a fixed order: any group-1 keyword wins, then 促色铁肥 gives
	// group 2, then 微量元素 gives group 3. A name that matches none falls back to group 1, so it
	// never conflicts with group-1 products but does conflict with groups 2 and 3.
	Log.i("APFReminder", "[getProductGroup] 输入产品名: '${productName}', 长度: ${productName.length}")

	// 打印每个字符的编码（用于调试）
	var debugStr = ""
	// Each char code is logged so names that look the same but differ in code points, such as
	// full-width or invisible characters, can be told apart in the log; the loop does not affect
	// the result.
	for (i in 0 until productName.length) {
		val char = productName.charCodeAt(i)
		debugStr += "[${i}]${char} "
	}
	Log.i("APFReminder", "[getProductGroup] 字符编码: ${debugStr}")

	// indexOf returns -1 when the keyword is absent, hence the >= 0 tests.
	val indexOfComprehensive = productName.indexOf("综合液肥")
	val indexOfNitro = productName.indexOf("硝态氮")
	val indexOfPhosphorus = productName.indexOf("精华磷")
	val indexOfPotassium = productName.indexOf("浓缩钾")
	val indexOfFreeMaster = productName.indexOf("自由师肥")

	// 分组1: 综合液肥, 硝态氮, 精华磷, 浓缩钾, 自由师肥
	val group1Match = (indexOfComprehensive >= 0 || indexOfNitro >= 0 || indexOfPhosphorus >= 0 || indexOfPotassium >= 0 || indexOfFreeMaster >= 0)
	// Group 1 is tested first, so a name that contains both 硝态氮 and 促色铁肥 is placed in group 1.
	if (group1Match) {
		Log.i("APFReminder", "[getProductGroup] → 匹配组1")
		return 1
	}

	// 分组2: 促色铁肥
	val indexOfColorIron = productName.indexOf("促色铁肥")
	if (indexOfColorIron >= 0) {
		Log.i("APFReminder", "[getProductGroup] → 匹配组2")
		return 2
	}

	// 分组3: 微量元素
	val indexOfTrace = productName.indexOf("微量元素")
	if (indexOfTrace >= 0) {
		Log.i("APFReminder", "[getProductGroup] → 匹配组3")
		return 3
	}

	// 默认返回分组1
	Log.i("APFReminder", "[getProductGroup] → 未匹配任何组，默认返回组1")
	return 1
}

// 检查是否存在日期冲突
// 不同组的产品不能在同一天，同组的可以
fun hasDateConflict(productName: String, checkDate: String, otherBookings: UTSArray<BookingInfo>): Boolean {
	// 标准化日期字符串
	val normalizedCheckDate = normalizeDate(checkDate)
	// Returns true as soon as one other booking has the same normalised date but a different
	// group. Same-group bookings on that date, and bookings on other dates, are allowed. Example:
	// checking 综合液肥 (group 1) against a 促色铁肥 booking (group 2) on the same date returns true;
	// against a 浓缩钾 booking (group 1) the scan continues. An empty list returns false.
	Log.i("APFReminder", "[hasDateConflict] ===== 开始冲突检测 =====")
	Log.i("APFReminder", "[hasDateConflict] 当前产品: ${productName}, 原始日期: [${checkDate}], 标准化后: [${normalizedCheckDate}]")
	val currentGroup = getProductGroup(productName)
	Log.i("APFReminder", "[hasDateConflict] 当前产品分组: 组${currentGroup}")

	// UTSArray length is a Number, so it is converted to Int for the range.
	for (i in 0 until otherBookings.length.toInt()) {
		val booking = otherBookings[i]
		val normalizedOtherDate = normalizeDate(booking.reminderDate)
		Log.i("APFReminder", "[hasDateConflict] 对比产品[${i}]: ${booking.productName}, 原始日期: [${booking.reminderDate}], 标准化后: [${normalizedOtherDate}]")
		Log.i("APFReminder", "[hasDateConflict] Debug: checkLen=${normalizedCheckDate.length}, otherLen=${normalizedOtherDate.length}")

		// 如果日期相同
		if (normalizedOtherDate == normalizedCheckDate) {
			// The other booking's group is computed only when the dates match, so its char-code
			// log lines appear only for same-day entries.
			val otherGroup = getProductGroup(booking.productName)
			Log.i("APFReminder", "[hasDateConflict]   → 日期相同！分组对比: ${currentGroup} vs ${otherGroup}")
			// 检查是否同组
			if (currentGroup != otherGroup) {
				Log.i("APFReminder", "[hasDateConflict]   → ❌ 冲突！不同组产品不能在同一天")
				return true // 不同组，存在冲突
			} else {
				Log.i("APFReminder", "[hasDateConflict]   → ✅ 同组产品，可以在同一天")
			}
		} else {
			Log.i("APFReminder", "[hasDateConflict]   → 日期不同，跳过")
		}
	}
	Log.i("APFReminder", "[hasDateConflict] ===== 冲突检测结束，无冲突 =====")
	return false // 没有冲突
}

// 计算下一个间隔日期（无冲突的）
// 从基准日期开始，每隔 intervalDays 天寻找下一个无冲突的日期
fun calculateNextReminderDate(
	productName: String,
	baseDate: String,
	intervalDays: Number,
	otherBookings: UTSArray<BookingInfo>
): String {
	// 解析基准日期
	val baseParts = baseDate.split("-")
	// baseDate must be 'yyyy-MM-dd' with at least three '-' separated parts; a missing part throws
	// at the index access, and this function does not catch it.
	val year = parseInt(baseParts[0]) as Int
	// Calendar months are zero-based, so a month text of "03" becomes 2.
	val month = (parseInt(baseParts[1]) as Int) - 1 // Calendar 月份从0开始
	val day = parseInt(baseParts[2]) as Int

	// getInstance carries the current time of day into the calendar, but only the date part is
	// formatted later. Calendar.add rolls over month and year ends, so day 28 of a 30-day month
	// plus 7 days lands on day 5 of the next month.
	val calendar = Calendar.getInstance()
	calendar.set(year, month, day)

	// 加上间隔天数
	calendar.add(Calendar.DAY_OF_MONTH, intervalDays as Int)

	// 检查这个日期是否有冲突
	val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

	// 如果有冲突，继续向后查找无冲突的日期（最多循环30次防止死循环）
	var attempts = 0
	// Tries at most 30 consecutive days, starting at base + intervalDays. With intervalDays 7, the
	// first check is base+7, and each conflict moves on one day. If every day from base+7 to
	// base+36 conflicts, the loop ends with the calendar already at base+37, and that date is
	// returned without a conflict check.
	while (attempts < 30) {
		val newDate = sdf.format(calendar.time)

		if (!hasDateConflict(productName, newDate, otherBookings)) {
			// 找到无冲突的日期，返回
			return newDate
		}

		// 日期后移一天
		calendar.add(Calendar.DAY_OF_MONTH, 1)
		attempts = attempts + 1
	}

	// 达到最大尝试次数，返回最后计算出的日期
	return sdf.format(calendar.time)
}

// 查询用户所有预约记录
fun queryAllBookingsSync(context: Context, openID: String, telNumber: String): JSONArray {
	// 允许在主线程执行网络操作
	android.os.StrictMode.setThreadPolicy(
		android.os.StrictMode.ThreadPolicy.Builder().permitAll().build()
	)

	// Fetches every 5_UserBooking row for the openID and phone number pair, using one sign-in and
	// one GET filtered by the eq. query parameters. Any failure ends with an empty JSONArray: a
	// login status other than 200, a missing token, a query status other than 200, a body that is
	// not a JSON array, or any exception. Callers therefore cannot tell a failed fetch from a user
	// who has no bookings. Nothing is cached on failure, unlike writeRemindLogSync.
	Log.i("APFReminder", "[queryAllBookingsSync] ===== 开始查询所有预约记录 =====")
	Log.i("APFReminder", "[queryAllBookingsSync] 查询参数: openID=$openID, telNumber=$telNumber")

	// result stays null unless the array parses, and the final null check relies on that to pick
	// the empty fallback.
	var result: JSONArray? = null
	var loginConnection: HttpURLConnection? = null
	var dataConnection: HttpURLConnection? = null

	try {
		// 1. 登录获取token
		val loginUrl = "${CLOUDBASE_URL}/auth/v1/signin"
		loginConnection = URL(loginUrl).openConnection() as HttpURLConnection
		loginConnection.requestMethod = "POST"
		loginConnection.setRequestProperty("Content-Type", "application/json")
		loginConnection.connectTimeout = 45000
		loginConnection.readTimeout = 45000

		val loginJson = JSONObject()
		loginJson.put("username", CLOUDBASE_USER)
		loginJson.put("password", CLOUDBASE_PASS)
		loginConnection.doOutput = true
		val dos = DataOutputStream(loginConnection.outputStream)
		dos.writeBytes(loginJson.toString())
		dos.flush()
		dos.close()

		val loginResponseCode = loginConnection.responseCode
		Log.i("APFReminder", "[queryAllBookingsSync] 登录响应码: $loginResponseCode")

		if (loginResponseCode == 200) {
			val reader = BufferedReader(InputStreamReader(loginConnection.inputStream))
			val response = StringBuilder()
			var line: String?
			while (reader.readLine().also { line = it } != null) {
				response.append(line)
			}
			reader.close()

			val json = JSONObject(response.toString())
			val token = json.optString("access_token")

			if (token != null && token.length > 0) {
				Log.i("APFReminder", "[queryAllBookingsSync] Token获取成功")

				// 2. 查询所有预约记录
				val encodedOpenID = java.net.URLEncoder.encode(openID, "UTF-8")
				val encodedTelNumber = java.net.URLEncoder.encode(telNumber, "UTF-8")

				val queryUrl = "${CLOUDBASE_URL}/v1/rdb/rest/5_UserBooking?openID=eq.${encodedOpenID}&TelNumber=eq.${encodedTelNumber}"
				Log.i("APFReminder", "[queryAllBookingsSync] API URL: $queryUrl")

				dataConnection = URL(queryUrl).openConnection() as HttpURLConnection
				dataConnection.requestMethod = "GET"
				dataConnection.setRequestProperty("Authorization", "Bearer $token")
				dataConnection.connectTimeout = 45000
				dataConnection.readTimeout = 45000

				val responseCode = dataConnection.responseCode
				Log.i("APFReminder", "[queryAllBookingsSync] API响应码: $responseCode")

				if (responseCode == 200) {
					val dataReader = BufferedReader(InputStreamReader(dataConnection.inputStream))
					val dataResponse = StringBuilder()
					while (dataReader.readLine().also { line = it } != null) {
						dataResponse.append(line)
					}
					dataReader.close()

					val responseBody = dataResponse.toString()
					Log.i("APFReminder", "[queryAllBookingsSync] API响应内容: $responseBody")

					// A body that is a JSON object instead of an array throws JSONException here;
					// the catch below turns it into the empty result.
					result = JSONArray(responseBody)
					Log.i("APFReminder", "[queryAllBookingsSync] ✅ 查询到 ${result.length()} 条预约记录")
				} else {
					// 读取错误响应体以便排查
					var errorBody = ""
					try {
						val errorStream = dataConnection.errorStream
						if (errorStream != null) {
							val errorReader = BufferedReader(InputStreamReader(errorStream))
							val errSb = StringBuilder()
							var errLine: String?
							while (errorReader.readLine().also { errLine = it } != null) {
								errSb.append(errLine)
							}
							errorReader.close()
							errorBody = errSb.toString()
						}
					} catch (ex: Exception) {
						Log.e("APFReminder", "[queryAllBookingsSync] 读取错误响应体失败: ${ex.message}")
					}
					Log.e("APFReminder", "[queryAllBookingsSync] ❌ API调用失败，响应码: $responseCode, 错误信息: $errorBody")
				}
			} else {
				Log.e("APFReminder", "[queryAllBookingsSync] ❌ 获取token失败")
			}
		} else {
			Log.e("APFReminder", "[queryAllBookingsSync] ❌ 登录失败，响应码: $loginResponseCode")
		}

	} catch (e: Exception) {
		Log.e("APFReminder", "[queryAllBookingsSync] ❌ 异常: ${e.message}")
	} finally {
		loginConnection?.disconnect()
		dataConnection?.disconnect()
	}

	if (result != null) {
		return result
	}

	Log.i("APFReminder", "[queryAllBookingsSync] 返回空数组")
	return JSONArray()
}

// 查询鱼缸信息（用于获取鱼缸名称）
fun queryTankInfoSync(context: Context, telNumber: String, tankNo: Number): String {
	// 允许在主线程执行网络操作
	android.os.StrictMode.setThreadPolicy(
		android.os.StrictMode.ThreadPolicy.Builder().permitAll().build()
	)

	// Looks up one tank's tankName in 2_TankInfo, with its own sign-in. It returns the first row's
	// tankName, or "" when no row matches, the field is absent, the call fails or any exception
	// occurs. registerAllReminders replaces "" with 缸.
	Log.i("APFReminder", "[queryTankInfoSync] ===== 开始查询鱼缸信息 =====")
	Log.i("APFReminder", "[queryTankInfoSync] 查询参数: telNumber=$telNumber, tankNo=${tankNo.toString(10)}")

	var result: String? = null
	var loginConnection: HttpURLConnection? = null
	var dataConnection: HttpURLConnection? = null

	try {
		// 1. 登录获取token
		val loginUrl = "${CLOUDBASE_URL}/auth/v1/signin"
		loginConnection = URL(loginUrl).openConnection() as HttpURLConnection
		loginConnection.requestMethod = "POST"
		loginConnection.setRequestProperty("Content-Type", "application/json")
		loginConnection.connectTimeout = 45000
		loginConnection.readTimeout = 45000

		val loginJson = JSONObject()
		loginJson.put("username", CLOUDBASE_USER)
		loginJson.put("password", CLOUDBASE_PASS)
		loginConnection.doOutput = true
		val dos = DataOutputStream(loginConnection.outputStream)
		dos.writeBytes(loginJson.toString())
		dos.flush()
		dos.close()

		val loginResponseCode = loginConnection.responseCode
		if (loginResponseCode == 200) {
			val reader = BufferedReader(InputStreamReader(loginConnection.inputStream))
			val response = StringBuilder()
			var line: String?
			while (reader.readLine().also { line = it } != null) {
				response.append(line)
			}
			reader.close()

			val json = JSONObject(response.toString())
			val token = json.optString("access_token")

			if (token != null && token.length > 0) {
				// 2. 查询鱼缸信息
				val encodedTelNumber = java.net.URLEncoder.encode(telNumber, "UTF-8")
				// select=tankName limits the reply to that one column; tankNo goes in unencoded
				// because it is written as a base-10 number.
				val queryUrl = "${CLOUDBASE_URL}/v1/rdb/rest/2_TankInfo?TelNumber=eq.${encodedTelNumber}&tankNo=eq.${tankNo.toString(10)}&select=tankName"

				dataConnection = URL(queryUrl).openConnection() as HttpURLConnection
				dataConnection.requestMethod = "GET"
				dataConnection.setRequestProperty("Authorization", "Bearer $token")
				dataConnection.connectTimeout = 45000
				dataConnection.readTimeout = 45000

				val responseCode = dataConnection.responseCode
				if (responseCode == 200) {
					val dataReader = BufferedReader(InputStreamReader(dataConnection.inputStream))
					val dataResponse = StringBuilder()
					while (dataReader.readLine().also { line = it } != null) {
						dataResponse.append(line)
					}
					dataReader.close()

					val responseBody = dataResponse.toString()
					val resultArray = JSONArray(responseBody)

					// Only the first row is used; further rows with the same phone and tank number
					// are ignored.
					if (resultArray.length() > 0) {
						val record = resultArray.getJSONObject(0)
						result = record.optString("tankName", "")
						Log.i("APFReminder", "[queryTankInfoSync] ✅ 查询到鱼缸名称: $result")
					}
				}
			}
		}

	} catch (e: Exception) {
		Log.e("APFReminder", "[queryTankInfoSync] ❌ 异常: ${e.message}")
	} finally {
		loginConnection?.disconnect()
		dataConnection?.disconnect()
	}

	if (result != null) {
		return result
	}

	Log.i("APFReminder", "[queryTankInfoSync] 返回空字符串")
	return ""
}

// 注册所有启用的预约提醒
fun registerAllReminders(context: Context, bookings: JSONArray, openID: String, telNumber: String) {
	// Registers one exact alarm for each usable booking in the array. It does not check
	// isReminderEnabled itself, so callers pass only enabled rows. Each record is handled in its
	// own try block, so a bad record is counted as skipped and the loop continues. Each record
	// also calls queryTankInfoSync, which means one sign-in and one query per booking, all on the
	// calling thread.
	Log.i("APFReminder", "[registerAllReminders] ===== 开始注册所有提醒 ===== ")

	// Date and time are parsed in Asia/Shanghai whatever the device zone is, so a booking at 08:00
	// fires at 08:00 China time.
	val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
	sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")

	val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

	var successCount = 0
	var skipCount = 0

	for (i in 0 until bookings.length()) {
		try {
			val booking = bookings.getJSONObject(i)

			// A missing id becomes 0 and is still used as the request code, so rows without an id
			// share one alarm slot and each replaces the one before. cancelAllReminders skips ids
			// of 0 or less.
			val reminderId = booking.optInt("id", 0)
			val productName = booking.optString("productName", "")
			val reminderDate = booking.optString("reminderDate", "")
			// A missing reminderTime defaults to 08:00.
			var reminderTime = booking.optString("reminderTime", "08:00")
			val tankNo = booking.optInt("tankNo", 0)
			val intervalDays = booking.optInt("intervalDays", 0)
			val fusionDosage = booking.optDouble("fusionDosage", 0.0)

			// 确保时间格式为 HH:mm
			if (reminderTime.length > 5) {
				// Drops the seconds, so "08:00:00" becomes "08:00" and matches the "yyyy-MM-dd
				// HH:mm" pattern below.
				reminderTime = reminderTime.substring(0, 5)
			}

			// Rows without a date or product name are counted as skipped before any parsing or
			// network call.
			if (reminderDate.length == 0 || productName.length == 0) {
				skipCount++
				continue
			}

			// 解析提醒时间
			val dateTimeStr = "${reminderDate} ${reminderTime}"
			// Text that SimpleDateFormat cannot read throws ParseException, which the per-record
			// catch counts as a skip.
			val triggerDate = sdf.parse(dateTimeStr)
			if (triggerDate == null) {
				Log.w("APFReminder", "[registerAllReminders] 记录${i} 日期解析失败: ${dateTimeStr}")
				skipCount++
				continue
			}
			val triggerTime = triggerDate.time

			// 检查是否已过期（带1分钟缓冲）
			val delayMs = triggerTime - Date().time
			// A trigger time up to 60 s in the past is still registered, because AlarmManager
			// delivers an alarm whose time has already passed right away. Older ones are skipped:
			// a delayMs of -30000 is registered, -90000 is skipped.
			if (delayMs < -60000) {
				Log.w("APFReminder", "[registerAllReminders] 记录${i}: ${productName} 时间已过期(${dateTimeStr})，跳过")
				skipCount++
				continue
			}

			// 查询鱼缸名称
			var tankString = queryTankInfoSync(context, telNumber, tankNo)
			// An empty tank name, whether from a failed lookup or a missing field, is shown as 缸.
			if (tankString.length <= 0) {
				tankString = "缸"
			}

			// 构建提醒内容
			val content: String
			// A product name that contains 换水 gets a water-change message with no dosage.
			if (productName.indexOf("换水") >= 0) {
				content = "今天您的${tankString}该换水喽"
			} else {
				// The pump count is fusionDosage / 1.5, raised to 0.5 if lower and otherwise
				// rounded. 6.0 mL gives 4 pumps, 2.0 mL gives 1.333 and rounds to 1, and 0.6 mL
				// gives 0.4 and shows 0.5. The mL figure in the text is fusionDosage with one
				// decimal.
				val calculatedDosage = fusionDosage / 1.5
				val finalDosage = if (calculatedDosage < 0.5) 0.5 else io.dcloud.uts.Math.round(calculatedDosage)
				content = "今天您的(${tankString})应该加${productName}${fusionDosage.toFixed(1)}mL喽(≈${finalDosage.toString(10)}泵)"
			}

			// 创建PendingIntent（使用缓存的类名）
			val receiverClassName = g_receiverClassName as String
			val receiverClass = Class.forName(receiverClassName)
			// Intent(context, class) sets the same component that ComponentName(context, name)
			// sets in the cancel and check functions. With the same action and request code, those
			// functions find this PendingIntent, because extras are not part of the match.
			val intent = Intent(context, receiverClass)
			intent.action = ACTION_TRIGGER
			intent.putExtra("reminderId", reminderId)
			intent.putExtra("openID", openID)
			intent.putExtra("telNumber", telNumber)
			intent.putExtra("tankNo", tankNo)
			intent.putExtra("productName", productName)
			intent.putExtra("remindInfo", content)
			// Days become minutes for the receiver: 7 days becomes 10080.
			intent.putExtra("intervalMinutes", intervalDays * 1440) // 转换为分钟
			intent.putExtra("startTime", reminderTime)

			// The request code is reminderId. FLAG_UPDATE_CURRENT replaces the extras of an
			// existing matching PendingIntent, so registering a booking again updates its content
			// instead of adding a second alarm.
			val pendingIntent = PendingIntent.getBroadcast(
				context,
				reminderId,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			)

			// 注册精确闹钟
			alarmManager.setExactAndAllowWhileIdle(
				AlarmManager.RTC_WAKEUP,
				triggerTime,
				pendingIntent
			)

			// delayMs is a Long and integer division truncates it, so the logged delay is whole
			// seconds: 90500 ms is logged as 90.
			val delaySec = delayMs / 1000
			Log.i("APFReminder", "[registerAllReminders] ✅ 注册成功: id=${reminderId}, ${productName}, ${dateTimeStr}, 延迟=${delaySec.toFixed(1)}秒")
			successCount++

		} catch (e: Exception) {
			Log.e("APFReminder", "[registerAllReminders] 注册第${i}条记录失败: ${e.message}")
			skipCount++
		}
	}

	Log.i("APFReminder", "[registerAllReminders] ===== 注册完成 ===== 成功: ${successCount}, 跳过: ${skipCount}")
}

// 检查指定预约的提醒是否启用
fun checkReminderEnabledSync(context: Context, openID: String, telNumber: String, tankNo: Number, productName: String): Number {
	// 允许在主线程执行网络操作
	android.os.StrictMode.setThreadPolicy(
		android.os.StrictMode.ThreadPolicy.Builder().permitAll().build()
	)

	// Reads isReminderEnabled from the first 5_UserBooking row that matches user, phone, tank and
	// product. The stored integer is returned as is, so values other than 0 and 1 pass through. A
	// missing field gives 1, and so does no match or a failed login, query or parse, so every
	// failure reads as enabled.
	Log.i("APFReminder", "[checkReminderEnabledSync] ===== 开始检查提醒是否启用 =====")

	var loginConnection: HttpURLConnection? = null
	var dataConnection: HttpURLConnection? = null

	try {
		// 1. 登录获取token
		val loginUrl = "${CLOUDBASE_URL}/auth/v1/signin"
		loginConnection = URL(loginUrl).openConnection() as HttpURLConnection
		loginConnection.requestMethod = "POST"
		loginConnection.setRequestProperty("Content-Type", "application/json")
		loginConnection.connectTimeout = 45000
		loginConnection.readTimeout = 45000

		val loginJson = JSONObject()
		loginJson.put("username", CLOUDBASE_USER)
		loginJson.put("password", CLOUDBASE_PASS)
		loginConnection.doOutput = true
		val dos = DataOutputStream(loginConnection.outputStream)
		dos.writeBytes(loginJson.toString())
		dos.flush()
		dos.close()

		if (loginConnection.responseCode == 200) {
			val reader = BufferedReader(InputStreamReader(loginConnection.inputStream))
			val response = StringBuilder()
			var line: String?
			while (reader.readLine().also { line = it } != null) {
				response.append(line)
			}
			reader.close()

			val json = JSONObject(response.toString())
			val token = json.optString("access_token")

			if (token != null && token.length > 0) {
				// 2. 查询isReminderEnabled
				val encodedOpenID = java.net.URLEncoder.encode(openID, "UTF-8")
				val encodedTelNumber = java.net.URLEncoder.encode(telNumber, "UTF-8")
				val encodedProductName = java.net.URLEncoder.encode(productName, "UTF-8")

				val queryUrl = "${CLOUDBASE_URL}/v1/rdb/rest/5_UserBooking?openID=eq.${encodedOpenID}&TelNumber=eq.${encodedTelNumber}&tankNo=eq.${tankNo.toString(10)}&productName=eq.${encodedProductName}"

				dataConnection = URL(queryUrl).openConnection() as HttpURLConnection
				dataConnection.requestMethod = "GET"
				dataConnection.setRequestProperty("Authorization", "Bearer $token")
				dataConnection.connectTimeout = 45000
				dataConnection.readTimeout = 45000

				if (dataConnection.responseCode == 200) {
					val dataReader = BufferedReader(InputStreamReader(dataConnection.inputStream))
					val dataResponse = StringBuilder()
					while (dataReader.readLine().also { line = it } != null) {
						dataResponse.append(line)
					}
					dataReader.close()

					val resultArray = JSONArray(dataResponse.toString())

					// Only the first match counts when several rows share these four values.
					if (resultArray.length() > 0) {
						val booking = resultArray.getJSONObject(0)
						val enabled = booking.optInt("isReminderEnabled", 1)
						Log.i("APFReminder", "[checkReminderEnabledSync] ✅ isReminderEnabled = ${enabled}")
						return enabled
					}
				}
			}
		}

	} catch (e: Exception) {
		Log.e("APFReminder", "[checkReminderEnabledSync] ❌ 异常: ${e.message}")
	} finally {
		loginConnection?.disconnect()
		dataConnection?.disconnect()
	}

	Log.i("APFReminder", "[checkReminderEnabledSync] 默认返回1（启用）")
	return 1
}

// 查询同一用户和缸位下其他预约的日期
fun queryOtherBookingsDatesSync(context: Context, openID: String, telNumber: String, tankNo: Number, excludeProduct: String): UTSArray<BookingInfo> {
	// 允许在主线程执行网络操作
	android.os.StrictMode.setThreadPolicy(
		android.os.StrictMode.ThreadPolicy.Builder().permitAll().build()
	)

	// Collects productName and reminderDate of every booking on the same user, phone and tank,
	// leaving out rows whose productName equals excludeProduct exactly. The result is the list
	// that hasDateConflict and calculateNextReminderDate compare against. On failure the list is
	// returned as far as it was filled, usually empty.
	Log.i("APFReminder", "[queryOtherBookingsDatesSync] ===== 开始查询其他预约日期 =====")

	var result = UTSArray<BookingInfo>()
	var loginConnection: HttpURLConnection? = null
	var dataConnection: HttpURLConnection? = null

	try {
		// 1. 登录获取token
		val loginUrl = "${CLOUDBASE_URL}/auth/v1/signin"
		loginConnection = URL(loginUrl).openConnection() as HttpURLConnection
		loginConnection.requestMethod = "POST"
		loginConnection.setRequestProperty("Content-Type", "application/json")
		loginConnection.connectTimeout = 45000
		loginConnection.readTimeout = 45000

		val loginJson = JSONObject()
		loginJson.put("username", CLOUDBASE_USER)
		loginJson.put("password", CLOUDBASE_PASS)
		loginConnection.doOutput = true
		val dos = DataOutputStream(loginConnection.outputStream)
		dos.writeBytes(loginJson.toString())
		dos.flush()
		dos.close()

		if (loginConnection.responseCode == 200) {
			val reader = BufferedReader(InputStreamReader(loginConnection.inputStream))
			val response = StringBuilder()
			var line: String?
			while (reader.readLine().also { line = it } != null) {
				response.append(line)
			}
			reader.close()

			val json = JSONObject(response.toString())
			val token = json.optString("access_token")

			if (token != null && token.length > 0) {
				// 2. 查询所有预约记录
				val encodedOpenID = java.net.URLEncoder.encode(openID, "UTF-8")
				val encodedTelNumber = java.net.URLEncoder.encode(telNumber, "UTF-8")

				// 查询同一用户和缸位的所有预约记录
				val queryUrl = "${CLOUDBASE_URL}/v1/rdb/rest/5_UserBooking?openID=eq.${encodedOpenID}&TelNumber=eq.${encodedTelNumber}&tankNo=eq.${tankNo.toString(10)}&select=productName,reminderDate,isReminderEnabled"

				// The query selects only productName, reminderDate and isReminderEnabled, which is
				// all the loop below reads.
				dataConnection = URL(queryUrl).openConnection() as HttpURLConnection
				dataConnection.requestMethod = "GET"
				dataConnection.setRequestProperty("Authorization", "Bearer $token")
				dataConnection.connectTimeout = 45000
				dataConnection.readTimeout = 45000

				val responseCode = dataConnection.responseCode
				if (responseCode == 200) {
					val dataReader = BufferedReader(InputStreamReader(dataConnection.inputStream))
					val dataResponse = StringBuilder()
					while (dataReader.readLine().also { line = it } != null) {
						dataResponse.append(line)
					}
					dataReader.close()

					val resultArray = JSONArray(dataResponse.toString())

					for (i in 0 until resultArray.length()) {
						val booking = resultArray.getJSONObject(i)
						val bookingProduct = booking.optString("productName", "")

						// 排除当前产品
						if (bookingProduct == excludeProduct) continue

						// 只保留 isReminderEnabled 为 0 或 1 的记录
						val enabled = booking.optInt("isReminderEnabled", 1)
						// Disabled rows (0) are kept, so a disabled booking still blocks its date
						// for other groups. Only values other than 0 and 1 are dropped, and a
						// missing field counts as 1.
						if (enabled != 0 && enabled != 1) continue

						val bookingDate = booking.optString("reminderDate", "")

						// Rows with an empty date are left out, so a booking without a date never
						// causes a conflict.
						if (bookingDate.length > 0) {
							val item = BookingInfo()
							item.productName = bookingProduct
							item.reminderDate = bookingDate
							result.push(item)
						}
					}
				}
			}
		}

	} catch (e: Exception) {
		Log.e("APFReminder", "[queryOtherBookingsDatesSync] ❌ 异常: ${e.message}")
	} finally {
		loginConnection?.disconnect()
		dataConnection?.disconnect()
	}

	Log.i("APFReminder", "[queryOtherBookingsDatesSync] ✅ 查询到 ${result.length} 条记录")
	return result
}

// 同步更新数据库中的预约日期和时间
fun updateBookingScheduleSync(context: Context, openID: String, telNumber: String, tankNo: Number, productName: String, newDate: String, newTime: String) {
	// 允许在主线程执行网络操作
	android.os.StrictMode.setThreadPolicy(
		android.os.StrictMode.ThreadPolicy.Builder().permitAll().build()
	)

	// Sets reminderDate and reminderTime in one PATCH after its own sign-in. Success is 200 or
	// 204. Other statuses and exceptions are only logged: nothing is cached or returned, so the
	// caller cannot tell whether the update took effect.
	Log.i("APFReminder", "[updateBookingScheduleSync] ===== 开始更新预约日期 =====")

	var loginConnection: HttpURLConnection? = null
	var dataConnection: HttpURLConnection? = null

	try {
		// 1. 先登录获取token
		val loginUrl = "${CLOUDBASE_URL}/auth/v1/signin"
		loginConnection = URL(loginUrl).openConnection() as HttpURLConnection
		loginConnection.requestMethod = "POST"
		loginConnection.setRequestProperty("Content-Type", "application/json")
		loginConnection.connectTimeout = 45000
		loginConnection.readTimeout = 45000

		val loginJson = JSONObject()
		loginJson.put("username", CLOUDBASE_USER)
		loginJson.put("password", CLOUDBASE_PASS)
		loginConnection.doOutput = true
		val dos = DataOutputStream(loginConnection.outputStream)
		dos.writeBytes(loginJson.toString())
		dos.flush()
		dos.close()

		if (loginConnection.responseCode == 200) {
			val reader = BufferedReader(InputStreamReader(loginConnection.inputStream))
			val response = StringBuilder()
			var line: String?
			while (reader.readLine().also { line = it } != null) {
				response.append(line)
			}
			reader.close()

			val json = JSONObject(response.toString())
			val token = json.optString("access_token")

			if (token != null && token.length > 0) {
				// 2. 构建更新URL
				val encodedOpenID = java.net.URLEncoder.encode(openID, "UTF-8")
				val encodedTelNumber = java.net.URLEncoder.encode(telNumber, "UTF-8")
				val encodedProductName = java.net.URLEncoder.encode(productName, "UTF-8")

				// The filter selects rows by these four values rather than by id, so every row
				// that shares them gets the new schedule.
				val updateUrl = "${CLOUDBASE_URL}/v1/rdb/rest/5_UserBooking?openID=eq.${encodedOpenID}&TelNumber=eq.${encodedTelNumber}&tankNo=eq.${tankNo.toString(10)}&productName=eq.${encodedProductName}"

				dataConnection = URL(updateUrl).openConnection() as HttpURLConnection
				dataConnection.requestMethod = "PATCH"
				dataConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
				dataConnection.setRequestProperty("Authorization", "Bearer $token")
				dataConnection.connectTimeout = 45000
				dataConnection.readTimeout = 45000

				// 3. 构建更新数据
				val updateData = JSONObject()
				updateData.put("reminderDate", newDate)
				updateData.put("reminderTime", newTime)

				val jsonParam = updateData.toString()

				// 4. 发送请求
				dataConnection.doOutput = true
				val writer = BufferedWriter(
					OutputStreamWriter(dataConnection.outputStream, "UTF-8")
				)
				writer.write(jsonParam)
				writer.flush()
				writer.close()

				val responseCode = dataConnection.responseCode

				if (responseCode != 200 && responseCode != 204) {
					// 读取错误响应体以便排查
					var errorBody = ""
					try {
						val errorStream = dataConnection.errorStream
						if (errorStream != null) {
							val errorReader = BufferedReader(InputStreamReader(errorStream))
							val errSb = StringBuilder()
							var errLine: String?
							while (errorReader.readLine().also { errLine = it } != null) {
								errSb.append(errLine)
							}
							errorReader.close()
							errorBody = errSb.toString()
						}
					} catch (ex: Exception) {
						Log.e("APFReminder", "[updateBookingScheduleSync] 读取错误响应体失败: ${ex.message}")
					}
					Log.e("APFReminder", "[updateBookingScheduleSync] ❌ 更新失败，响应码: $responseCode, 错误信息: $errorBody")
				} else {
					Log.i("APFReminder", "[updateBookingScheduleSync] ✅ 更新成功，日期: ${newDate}, 时间: ${newTime}, 响应码: $responseCode")
				}
			}
		}

	} catch (e: Exception) {
		Log.e("APFReminder", "[updateBookingScheduleSync] ❌ 异常: ${e.message}")
	} finally {
		loginConnection?.disconnect()
		dataConnection?.disconnect()
	}
}

// 显示提醒通知
fun showNotification(context: Context, reminderId: Int, content: String) {
	// Channels exist only from Android 8.0; below that, the builder's priority and defaults apply
	// instead. Creating the channel on every call is allowed, and repeating an existing id does
	// not reset settings the user has changed.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		val channel = NotificationChannel(
			CHANNEL_ID,
			CHANNEL_NAME,
			NotificationManager.IMPORTANCE_HIGH
		)
		channel.enableVibration(true)
		channel.setBypassDnd(true)
		channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
		channel.setShowBadge(true)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			channel.setAllowBubbles(true)
		}
		val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		notificationManager.createNotificationChannel(channel)
	}

	val builder = NotificationCompat.Builder(context, CHANNEL_ID)
		.setSmallIcon(android.R.drawable.stat_notify_error)
		.setContentTitle(REMINDER_TITLE)
		.setContentText(content)
		.setPriority(NotificationCompat.PRIORITY_HIGH)
		.setAutoCancel(true)
		.setDefaults(NotificationCompat.DEFAULT_ALL)
		.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

	val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	// reminderId is used as the notification id, so a second notification with the same id
	// replaces the earlier one instead of adding another.
	notificationManager.notify(reminderId, builder.build())
}

// 获取应用上下文（优先使用缓存）
fun getUniContext(): Context? {
	// Returns the cached context if there is one. Otherwise it asks UTSAndroid for the app context
	// and caches a non-null result in g_context. It returns null only when nothing is cached and
	// the lookup fails or gives null, and callers treat null as a reason to stop.
	val context = g_context
	if (context != null) {
		return context
	}
	try {
		val appContext = UTSAndroid.getAppContext()
		if (appContext != null) {
			g_context = appContext
			return appContext
		}
	} catch (e: Exception) {
		Log.e("APFReminder", "[getUniContext] ${e.message}")
	}
	return null
}

// 重新注册所有提醒（刷新当前设备所有提醒到最新状态）
@Throws(org.json.JSONException::class)
fun reRegisterAllReminders(openID: String, telNumber: String) {
	// Brings this device's alarms in line with the server. It fetches all bookings, cancels the
	// alarm for every id among them, keeps rows whose isReminderEnabled is exactly 1 (a missing
	// field counts as 0 here), and registers those. Cancelling first means a booking switched off
	// on the server loses its alarm. If the fetch fails, the empty result cancels nothing and
	// registers nothing, so existing alarms stay as they were.
	Log.i("APFReminder", "[reRegisterAllReminders] ===== 开始重新注册所有提醒 =====")

	val context = getUniContext()
	if (context == null) {
		Log.e("APFReminder", "[reRegisterAllReminders] 获取上下文失败")
		return
	}

	// 7. 查询用户所有预约记录
	Log.i("APFReminder", "[reRegisterAllReminders] 7. 查询用户所有预约记录...")
	val allBookings = queryAllBookingsSync(context, openID, telNumber)

	// 8. 清空所有已注册的提醒
	Log.i("APFReminder", "[reRegisterAllReminders] 8. 清空所有已注册的提醒...")
	// Cancels every fetched id, enabled or not. It also constructs APFReminderReceiver when the
	// name is unset, before registerAllReminders casts the name without a check.
	cancelAllReminders(context, allBookings)

	// 9. 过滤出启用的预约记录
	var enabledBookings = JSONArray()
	for (i in 0 until allBookings.length()) {
		// getJSONObject throws JSONException for an element that is not an object; it is not
		// caught here and leaves the function, as @Throws declares.
		val booking = allBookings.getJSONObject(i)
		val enabled = booking.optInt("isReminderEnabled", 0)
		if (enabled == 1) {
			enabledBookings.put(booking)
		}
	}
	Log.i("APFReminder", "[reRegisterAllReminders] 过滤出 ${enabledBookings.length()} 条启用的预约记录")

	// 10. 注册所有启用的预约提醒
	Log.i("APFReminder", "[reRegisterAllReminders] 10. 注册所有启用的预约提醒，共 ${enabledBookings.length()} 条")
	registerAllReminders(context, enabledBookings, openID, telNumber)

	Log.i("APFReminder", "[reRegisterAllReminders] ===== 重新注册完成 =====")
}

// 接收时间格式：startTime为 "HH:mm" 格式
@Throws(java.text.ParseException::class)
fun scheduleReminder(
	reminderId: Number,
	openID: String,
	telNumber: String,
	tankNo: Number,
	productName: String,
	remindInfo: String,
	startDate: String,
	startTime: String,
	intervalMinutes: Number,
	reminderCount: Number
): Boolean {
	// Registers one exact alarm for startDate + startTime and reports whether AlarmManager
	// accepted it. It returns false for a missing context, a null parse result, a missing
	// exact-alarm permission on Android 12+, a null PendingIntent, or an exception from
	// setExactAndAllowWhileIdle. An unreadable date throws ParseException to the caller instead.
	Log.i("APFReminder", "[scheduleReminder] ===== 开始注册提醒 =====")

	val context = getUniContext()
	if (context == null) {
		Log.e("APFReminder", "[scheduleReminder] ❌ context为空")
		return false
	}

	// 转换startTime为完整日期时间（startDate + startTime）
	val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA)
	// Parsed in the device's default time zone, because no zone is set on this formatter.
	val triggerDate = sdf.parse("$startDate $startTime")
	if (triggerDate == null) {
		Log.e("APFReminder", "[scheduleReminder] ❌ 日期解析失败: $startDate $startTime")
		return false
	}
	var triggerTimeMs = triggerDate.time
	val nowMs = java.util.Date().time

	// 检查时间是否已经过期
	if (triggerTimeMs < nowMs) {
		// A time that has already passed is moved to 10 s from now rather than rejected, so a
		// start 5 minutes ago fires 10 s after this call.
		triggerTimeMs = nowMs + (10 * 1000)
		Log.w("APFReminder", "[scheduleReminder] ⚠️ 触发时间已过期，调整为10秒后: ${triggerTimeMs}")
	}

	val delaySeconds = (triggerTimeMs - nowMs).toDouble() / 1000
	Log.i("APFReminder", "[scheduleReminder] ✅ 将在 ${delaySeconds.toFixed(1)} 秒后触发")

	// 获取AlarmManager
	val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

	// 检查精确闹钟权限（Android 12+）
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
		// When permission is missing the function returns false without scheduling;
		// requestExactAlarmPermission opens the screen where the user grants it.
		val canSchedule = alarmManager.canScheduleExactAlarms()
		Log.i("APFReminder", "[scheduleReminder] 精确闹钟权限: ${if (canSchedule) "✅ 已授权" else "❌ 未授权"}")
		if (!canSchedule) {
			Log.e("APFReminder", "[scheduleReminder] ❌ 需要精确闹钟权限，请先申请")
			return false
		}
	}

	// 确保类名已缓存
	if (g_receiverClassName == null) {
		// Constructing APFReminderReceiver is the only step here that can fill
		// g_receiverClassName. If it stays null, the !! below throws NullPointerException, which
		// this function does not catch.
		APFReminderReceiver()
	}

	// 创建Intent
	val receiverClassName = g_receiverClassName!!
	val intent = Intent()
	intent.action = ACTION_TRIGGER
	// An explicit component plus ACTION_TRIGGER: cancelReminder, cancelAllReminders and
	// isReminderRegistered rebuild exactly this pair to find the PendingIntent.
	intent.component = ComponentName(context, receiverClassName)

	// 传递提醒参数
	val bundle = Bundle()
	// The Number arguments are cast with as Int, which needs them to be Int at runtime; another
	// Number type throws ClassCastException. reminderCount, currentIndex and triggerTime travel
	// only in the extras, which play no part in PendingIntent matching.
	bundle.putInt("reminderId", reminderId as Int)
	bundle.putString("openID", openID)
	bundle.putString("telNumber", telNumber)
	bundle.putInt("tankNo", tankNo as Int)
	bundle.putString("productName", productName)
	bundle.putString("remindInfo", remindInfo)
	bundle.putString("startDate", startDate)
	bundle.putString("startTime", startTime)
	bundle.putInt("intervalMinutes", intervalMinutes as Int)
	bundle.putInt("reminderCount", reminderCount as Int)
	bundle.putInt("currentIndex", 0)
	bundle.putLong("triggerTime", triggerTimeMs)

	intent.putExtras(bundle)

	// 创建PendingIntent（使用reminderId作为requestCode，确保每个提醒唯一）
	// API 23+ 添加 FLAG_IMMUTABLE 标志
	val pendingIntentFlag = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
		PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
	} else {
		PendingIntent.FLAG_UPDATE_CURRENT
	}
	val pendingIntent = PendingIntent.getBroadcast(
		context,
		reminderId,
		intent,
		pendingIntentFlag
	)

	if (pendingIntent == null) {
		Log.e("APFReminder", "[scheduleReminder] ❌ PendingIntent创建失败")
		return false
	}

	// 使用精确闹钟注册
	try {
		// RTC_WAKEUP with setExactAndAllowWhileIdle fires at wall-clock time, even during Doze,
		// and wakes the device. It is a one-shot alarm, and nothing in this function schedules a
		// repeat.
		alarmManager.setExactAndAllowWhileIdle(
			AlarmManager.RTC_WAKEUP,
			triggerTimeMs,
			pendingIntent
		)
		Log.i("APFReminder", "[scheduleReminder] ✅ AlarmManager.setExactAndAllowWhileIdle 调用成功")
		return true
	} catch (e: Exception) {
		Log.e("APFReminder", "[scheduleReminder] ❌ setExactAndAllowWhileIdle 调用失败: ${e.message}")
		return false
	}
}

// 取消提醒
fun cancelReminder(reminderId: Number): Boolean {
	// FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so false
	// means no matching PendingIntent exists for that id. When one exists, both the alarm and the
	// PendingIntent are cancelled; cancelling the PendingIntent makes later isReminderRegistered
	// calls return false. Any exception, including one from the reminderId cast, also gives false.
	try {
		val context = getUniContext()
		if (context == null) {
			return false
		}

		// 确保类名已缓存
		if (g_receiverClassName == null) {
			APFReminderReceiver()
		}

		// 创建相同的Intent用于匹配
		val receiverClassName = g_receiverClassName!!
		val intent = Intent()
		intent.action = ACTION_TRIGGER
		// Must use the same action and component as scheduleReminder, together with the same
		// request code; extras are ignored by the match.
		intent.component = ComponentName(context, receiverClassName)

		// API 23+ 添加 FLAG_IMMUTABLE 标志
		val pendingIntentFlag = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
		} else {
			PendingIntent.FLAG_NO_CREATE
		}
		val pendingIntent = PendingIntent.getBroadcast(
			context,
			reminderId as Int,
			intent,
			pendingIntentFlag
		)

		if (pendingIntent != null) {
			val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			alarmManager.cancel(pendingIntent)
			pendingIntent.cancel()
			Log.i("APFReminder", "[cancelReminder] ✅ 提醒取消成功")
			return true
		}
		return false
	} catch (e: Exception) {
		Log.e("APFReminder", "[cancelReminder] ${e.message}")
		return false
	}
}

// 取消所有已注册的提醒（重新注册前调用）
fun cancelAllReminders(context: Context, bookings: JSONArray) {
	// Cancels the alarm for every booking id above 0 in the array, using the same action,
	// component and request code as registration. Ids with no matching PendingIntent are passed
	// over silently, each record has its own try block, and the logged count includes only alarms
	// actually found and cancelled.
	Log.i("APFReminder", "[cancelAllReminders] ===== 开始清空所有已注册提醒 =====")

	// 确保类名已缓存
	if (g_receiverClassName == null) {
		APFReminderReceiver()
	}

	val receiverClassName = g_receiverClassName!!
	val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
	var successCount = 0

	for (i in 0 until bookings.length()) {
		try {
			val booking = bookings.getJSONObject(i)
			val reminderId = booking.optInt("id", 0)

			// Ids of 0 or less, including the default for a missing id, are never cancelled here.
			if (reminderId <= 0) continue

			// 创建相同的Intent用于匹配
			val intent = Intent()
			intent.action = ACTION_TRIGGER
			intent.component = ComponentName(context, receiverClassName)

			// API 23+ 添加 FLAG_IMMUTABLE 标志
			val pendingIntentFlag = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
			} else {
				PendingIntent.FLAG_NO_CREATE
			}
			val pendingIntent = PendingIntent.getBroadcast(
				context,
				reminderId,
				intent,
				pendingIntentFlag
			)

			if (pendingIntent != null) {
				alarmManager.cancel(pendingIntent)
				pendingIntent.cancel()
				Log.i("APFReminder", "[cancelAllReminders] ✅ 取消提醒: id=${reminderId}, productName=${booking.optString("productName", "")}")
				successCount++
			}

		} catch (e: Exception) {
			Log.e("APFReminder", "[cancelAllReminders] 取消第${i}条记录失败: ${e.message}")
		}
	}

	Log.i("APFReminder", "[cancelAllReminders] ===== 清空完成 ===== 共取消 ${successCount} 条提醒")
}

// 检查提醒是否已注册
fun isReminderRegistered(reminderId: Number): Boolean {
	// Reports whether a matching PendingIntent exists for the id; it does not ask AlarmManager
	// whether an alarm is still pending. Exceptions, including one from the reminderId cast, give
	// false.
	try {
		val context = getUniContext()
		if (context == null) {
			return false
		}

		// 确保类名已缓存
		if (g_receiverClassName == null) {
			APFReminderReceiver()
		}

		// 创建相同的Intent用于匹配
		val receiverClassName = g_receiverClassName!!
		val intent = Intent()
		intent.action = ACTION_TRIGGER
		intent.component = ComponentName(context, receiverClassName)

		// API 23+ 添加 FLAG_IMMUTABLE 标志
		val pendingIntentFlag = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
		} else {
			PendingIntent.FLAG_NO_CREATE
		}
		val pendingIntent = PendingIntent.getBroadcast(
			context,
			reminderId as Int,
			intent,
			pendingIntentFlag
		)

		// 如果PendingIntent存在，说明提醒已注册
		val isRegistered = pendingIntent != null
		Log.i("APFReminder", "[isReminderRegistered] 提醒注册状态: ${isRegistered}")
		return isRegistered
	} catch (e: Exception) {
		Log.e("APFReminder", "[isReminderRegistered] ${e.message}")
		return false
	}
}

// 手动触发提醒
fun triggerReminder(reminderId: Number, openID: String, telNumber: String, tankNo: Number, productName: String, remindInfo: String): Boolean {
	// Fires a reminder at once: it posts a notification under the reminder id, then writes the log
	// on a new thread and returns true without waiting for it. It returns false only when no
	// context is available.
	Log.i("APFReminder", "[triggerReminder] start")

	val context = getUniContext()
	if (context == null) {
		return false
	}

	// 获取当前日期和时间
	val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
	// Date and time come from the device default zone, and the log records the time with seconds,
	// unlike the HH:mm used for scheduling.
	val timeSdf = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
	val remindDate = sdf.format(Date())
	val remindTime = timeSdf.format(Date())
	// The logged content is this prefixed text, the same one the notification shows, not
	// remindInfo alone.
	val content = "手工触发：${productName} - ${remindInfo}"

	// 1. 显示系统通知
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		// Uses the same channel id as showNotification but only enables vibration; a channel that
		// already exists keeps its earlier settings.
		val channel = NotificationChannel(
			CHANNEL_ID,
			CHANNEL_NAME,
			NotificationManager.IMPORTANCE_HIGH
		)
		channel.enableVibration(true)
		val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		notificationManager.createNotificationChannel(channel)
	}

	val builder = NotificationCompat.Builder(context, CHANNEL_ID)
		.setSmallIcon(android.R.drawable.stat_notify_error)
		.setContentTitle(REMINDER_TITLE)
		.setContentText(content)
		.setPriority(NotificationCompat.PRIORITY_HIGH)
		.setAutoCancel(true)
		.setDefaults(NotificationCompat.DEFAULT_ALL)
		.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

	val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	notificationManager.notify(reminderId as Int, builder.build())

	// 2. 写入数据库（在后台线程执行网络请求，不阻塞调用线程）
	Thread {
		// The thread receives the date and time already formatted, so the log shows when the user
		// triggered the reminder, not when the write finished. The network calls and the
		// StrictMode change happen on that new thread.
		writeRemindLogSync(
			context,
			openID,
			telNumber,
			tankNo,
			remindDate,
			remindTime,
			productName,
			content
		)
	}.start()

	Log.i("APFReminder", "[triggerReminder] end")
	return true
}

// 获取缓存的接收器类名
fun getReceiverClassName(): String {
	// Unlike the other functions here, this one does not construct APFReminderReceiver to fill the
	// cache; it returns the literal "unknown" while the name is unset.
	if (g_receiverClassName == null) {
		Log.e("APFReminder", "[getReceiverClassName] ❌ 类名未缓存")
		return "unknown"
	}

	val className = g_receiverClassName!!
	Log.i("APFReminder", "[getReceiverClassName] ✅ 真实类名: $className")
	return className
}

// 检查Receiver组件是否已启用
fun checkReceiverEnabled(): Boolean {
	val context = getUniContext()
	if (context == null) {
		Log.e("APFReminder", "[checkReceiverEnabled] context为空")
		return false
	}

	// 确保类名已缓存
	if (g_receiverClassName == null) {
		APFReminderReceiver()
	}

	val receiverClassName = g_receiverClassName!!
	val componentName = ComponentName(context, receiverClassName)
	val packageManager = context.getPackageManager()
	// Only COMPONENT_ENABLED_STATE_DISABLED counts as off. DEFAULT (0), which means the manifest's
	// declared state, counts as enabled, as do ENABLED and the other disabled variants.
	val state = packageManager.getComponentEnabledSetting(componentName)

	// COMPONENT_ENABLED_STATE_DISABLED = 2
	val isEnabled = state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED

	Log.i("APFReminder", "[checkReceiverEnabled] className=${g_receiverClassName}, state=${state}, isEnabled=${isEnabled}")

	if (!isEnabled) {
		Log.w("APFReminder", "[checkReceiverEnabled] ❌ Receiver未启用")
	} else {
		Log.i("APFReminder", "[checkReceiverEnabled] ✅ Receiver已启用")
	}

	return isEnabled
}

// 发送测试广播（调试用）
fun sendTestBroadcast(): Boolean {
	// Sends an explicit ACTION_TRIGGER broadcast with fixed sample extras straight to the
	// receiver, without going through AlarmManager. It returns true once sendBroadcast returns;
	// delivery is asynchronous, so the result says nothing about what the receiver did.
	val context = getUniContext()
	if (context == null) {
		Log.e("APFReminder", "[sendTestBroadcast] context为空")
		return false
	}

	// 确保类名已缓存
	if (g_receiverClassName == null) {
		APFReminderReceiver()
	}

	val receiverClassName = g_receiverClassName!!

	// 创建测试Intent，并设置组件（显式Intent）
	val intent = Intent()
	intent.action = ACTION_TRIGGER
	intent.component = ComponentName(context, receiverClassName)
	intent.putExtra("reminderId", 9999)
	intent.putExtra("openID", "test_openid")
	intent.putExtra("telNumber", "13800138000")
	intent.putExtra("tankNo", 1)
	intent.putExtra("productName", "测试广播")
	intent.putExtra("remindInfo", "这是一个测试广播")
	intent.putExtra("intervalMinutes", 1)
	intent.putExtra("reminderCount", 1)
	intent.putExtra("currentIndex", 0)
	intent.putExtra("triggerTime", Date().time)

	Log.i("APFReminder", "[sendTestBroadcast] 发送测试广播: action=${ACTION_TRIGGER}, component=${g_receiverClassName}")
	context.sendBroadcast(intent)
	Log.i("APFReminder", "[sendTestBroadcast] ✅ 测试广播已发送")
	return true
}

// 网络失败时本地缓存提醒日志（后台线程可能同时写入，串行执行以免丢失）
@Synchronized
fun cacheRemindLogLocally(
	context: Context,
	openID: String,
	telNumber: String,
	tankNo: Number,
	remindDate: String,
	remindTime: String,
	productName: String,
	content: String
) {
	// Appends one record to a single SharedPreferences string under remindLog_cache, with records
	// joined by '||'. With {A} cached, a new record {B} gives {A}||{B}. @Synchronized serialises
	// the read-append-write, so two threads cannot both read the old string and lose each other's
	// record. apply() updates the in-memory preferences at once and writes to disk in the
	// background.
	try {
		val prefs = context.getSharedPreferences("APFReminderCache", Context.MODE_PRIVATE)
		val existingData = prefs.getString("remindLog_cache", "")

		val logData = JSONObject()
		logData.put("openID", openID)
		logData.put("telNumber", telNumber)
		logData.put("tankNo", tankNo)
		logData.put("remindDate", remindDate)
		logData.put("remindTime", remindTime)
		logData.put("productName", productName)
		logData.put("content", content)
		// cacheTime is the wall-clock time of caching in milliseconds.
		logData.put("cacheTime", System.currentTimeMillis())

		val dataString = logData.toString()
		val newCache = if (existingData != null && existingData.length > 0) {
			existingData + "||" + dataString
		} else {
			dataString
		}

		prefs.edit().putString("remindLog_cache", newCache).apply()
		Log.i("APFReminder", "[cacheRemindLogLocally] ✅ 本地缓存成功")
	} catch (e: Exception) {
		Log.e("APFReminder", "[cacheRemindLogLocally] ❌ 缓存异常: ${e.message}")
	}
}

// 检查通知是否已开启
fun hasNotificationPermission(): Boolean {
	// areNotificationsEnabled is queried from Android 7.0 onward; below that the function reports
	// true without checking.
	val context = getUniContext()
	if (context == null) {
		return false
	}

	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
		val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
		return notificationManager.areNotificationsEnabled()
	}

	// Android 7.0以下默认返回true
	return true
}

// 申请通知权限（跳转到系统设置页面）
fun requestNotificationPermission() {
	// Opens this app's notification settings on Android 8.0+ and its app details page on older
	// versions. FLAG_ACTIVITY_NEW_TASK is added because the context may be the application context
	// rather than an Activity.
	val context = getUniContext()
	if (context == null) {
		Log.e("APFReminder", "[requestNotificationPermission] context为空")
		return
	}

	val packageName = context.getPackageName()
	Log.i("APFReminder", "[requestNotificationPermission] packageName=${packageName}")

	val intent: Intent
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		// Android 8.0+ 使用APP通知设置页面
		intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
		intent.setData(Uri.fromParts("package", packageName, null))
	} else {
		// Android 8.0以下跳转到应用详情页面
		intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
		intent.setData(Uri.fromParts("package", packageName, null))
	}

	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

	// 检查是否有Activity可以处理这个Intent
	val resolveInfo = intent.resolveActivity(context.getPackageManager())
	// If nothing resolves the settings action, it falls back to the app details page, and does
	// nothing when that cannot be resolved either.
	if (resolveInfo != null) {
		context.startActivity(intent)
	} else {
		Log.e("APFReminder", "[requestNotificationPermission] 无法找到处理通知设置的Activity")
		// 降级方案：跳转到应用详情页面
		val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
		fallbackIntent.setData(Uri.fromParts("package", packageName, null))
		fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		if (fallbackIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(fallbackIntent)
		}
	}
}

// 检查精确闹钟权限（Android 12+ SCHEDULE_EXACT_ALARM）
fun hasExactAlarmPermission(): Boolean {
	// canScheduleExactAlarms exists from Android 12 (API 31); earlier versions report true.
	val context = getUniContext()
	if (context == null) {
		return false
	}

	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
		val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		return alarmManager.canScheduleExactAlarms()
	}

	// Android 11及以下默认为True
	return true
}

// 申请精确闹钟权限（跳转到系统设置页面）
fun requestExactAlarmPermission() {
	// Acts only on Android 12+; on older versions it returns without opening anything. The package
	// URI points the screen at this app's entry.
	val context = getUniContext()
	if (context == null) {
		Log.e("APFReminder", "[requestExactAlarmPermission] context为空")
		return
	}

	val packageName = context.getPackageName()
	Log.i("APFReminder", "[requestExactAlarmPermission] packageName=${packageName}")

	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
		// Android 12+ 跳转到精确闹钟权限页面
		val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
		intent.setData(Uri.fromParts("package", packageName, null))
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

		// 检查是否有Activity可以处理这个Intent
		val resolveInfo = intent.resolveActivity(context.getPackageManager())
		if (resolveInfo != null) {
			context.startActivity(intent)
		} else {
			Log.e("APFReminder", "[requestExactAlarmPermission] 无法找到处理精确闹钟权限的Activity")
			// 降级方案：跳转到应用详情页面
			val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			fallbackIntent.setData(Uri.fromParts("package", packageName, null))
			fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			if (fallbackIntent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(fallbackIntent)
			}
		}
	}
}

// 检查悬浮窗权限
fun hasOverlayPermission(): Boolean {
	// canDrawOverlays is checked from Android 6.0; below that the function reports true.
	val context = getUniContext()
	if (context == null) {
		return false
	}

	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
		return Settings.canDrawOverlays(context)
	}

	// Android 5.1及以下默认有权限
	return true
}

// 申请悬浮窗权限
fun requestOverlayPermission() {
	// Opens the overlay permission screen for this package, only on Android 6.0+.
	val context = getUniContext()
	if (context == null) {
		return
	}

	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
		val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
		intent.setData(android.net.Uri.parse("package:${context.getPackageName()}"))
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		context.startActivity(intent)
	}
}

// 检查后台运行权限（忽略电池优化）
fun hasBackgroundPermission(): Boolean {
	// isIgnoringBatteryOptimizations is checked only from Android 10; below that the function
	// reports true.
	val context = getUniContext()
	if (context == null) {
		return false
	}

	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
		val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
		return powerManager.isIgnoringBatteryOptimizations(context.getPackageName())
	}

	// Android 9及以下默认为True
	return true
}

// 申请后台运行权限（忽略电池优化）
fun requestBackgroundPermission() {
	// Opens the system prompt to exempt this package from battery optimisation, only on Android
	// 10+.
	val context = getUniContext()
	if (context == null) {
		return
	}

	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
		val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
		intent.setData(android.net.Uri.parse("package:${context.getPackageName()}"))
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		context.startActivity(intent)
	}
}

// ===== 供 JS 层调用的导出函数 =====

// 网络请求在后台线程执行，不阻塞调用线程
fun reRegisterAllRemindersByJs(openID: String, telNumber: String): Unit {
	// Runs the whole re-registration on a new thread and returns at once. A JSONException that
	// leaves reRegisterAllReminders is logged here instead of reaching the caller.
	Thread {
		try {
			reRegisterAllReminders(openID, telNumber)
		} catch (e: JSONException) {
			Log.e("APFReminder", "[reRegisterAllRemindersByJs] ${e.message}")
		}
	}.start()
}

/**
 * Runs scheduleReminder on the caller's thread and returns its result, so the permission check and
 * the alarm registration are finished when it returns; a ParseException propagates out of this
 * function.
 */
@Throws(ParseException::class)
fun scheduleReminderByJs(
	reminderId: Number,
	openID: String,
	telNumber: String,
	tankNo: Number,
	productName: String,
	remindInfo: String,
	startDate: String,
	startTime: String,
	intervalMinutes: Number,
	reminderCount: Number
): Boolean {
	return scheduleReminder(reminderId, openID, telNumber, tankNo, productName, remindInfo, startDate, startTime, intervalMinutes, reminderCount)
}

/**
 * This and the ByJs functions after it pass their arguments straight through and return the result
 * unchanged, on the caller's thread.
 */
fun cancelReminderByJs(reminderId: Number): Boolean {
	return cancelReminder(reminderId)
}

fun isReminderRegisteredByJs(reminderId: Number): Boolean {
	return isReminderRegistered(reminderId)
}

fun triggerReminderByJs(
	reminderId: Number,
	openID: String,
	telNumber: String,
	tankNo: Number,
	productName: String,
	remindInfo: String
): Boolean {
	// The notification is posted before this returns, but the log write runs on its own thread, so
	// true does not mean the log has been stored.
	return triggerReminder(reminderId, openID, telNumber, tankNo, productName, remindInfo)
}

fun getReceiverClassNameByJs(): String {
	return getReceiverClassName()
}

fun checkReceiverEnabledByJs(): Boolean {
	return checkReceiverEnabled()
}

/**
 * Delivery to the receiver happens after this returns; true only means the broadcast was sent.
 */
fun sendTestBroadcastByJs(): Boolean {
	return sendTestBroadcast()
}

fun hasNotificationPermissionByJs(): Boolean {
	return hasNotificationPermission()
}

/**
 * The request functions return nothing; check the result afterwards with the matching has...ByJs
 * function.
 */
fun requestNotificationPermissionByJs() {
	requestNotificationPermission()
}

fun hasExactAlarmPermissionByJs(): Boolean {
	return hasExactAlarmPermission()
}

fun requestExactAlarmPermissionByJs() {
	requestExactAlarmPermission()
}

fun hasOverlayPermissionByJs(): Boolean {
	return hasOverlayPermission()
}

fun requestOverlayPermissionByJs() {
	requestOverlayPermission()
}

fun hasBackgroundPermissionByJs(): Boolean {
	return hasBackgroundPermission()
}

fun requestBackgroundPermissionByJs() {
	requestBackgroundPermission()
}
