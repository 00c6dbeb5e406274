package uts.sdk.modules.apfReminder

import cloudbase.CloudBaseStandIn
import java.net.URL
import org.robolectric.shadows.ShadowLog

// The host's part, for the tests and the start: Android's own HTTP stack (java.net.URL under
// Robolectric refuses PATCH), and the plug-in pointed at a CloudBase stand-in seeded with `seed`.
fun startGateway(seed: String, username: String = CLOUDBASE_USER, password: String = CLOUDBASE_PASS): CloudBaseStandIn {
    try {
        URL.setURLStreamHandlerFactory { if (it == "http") com.android.okhttp.HttpHandler() else null }
    } catch (alreadyInstalledInThisJvm: Error) {
    }
    val gateway = CloudBaseStandIn(username, password).load(seed).start()
    System.setProperty("apf.cloudbase.url", gateway.url)
    return gateway
}

// The receiver works on a thread of its own: waits until it has finished `runs` times in all.
fun awaitReceiverRuns(runs: Int) = awaitLog("异步任务完成", runs)

// Waits until the plug-in has logged `message` `times` times in all, as its background work ends.
fun awaitLog(message: String, times: Int) {
    val deadline = System.currentTimeMillis() + 30_000
    while (ShadowLog.getLogsForTag("APFReminder").count { it.msg.contains(message) } < times) {
        check(System.currentTimeMillis() < deadline) { "APFReminder did not log \"$message\" $times times in 30 s" }
        Thread.sleep(50)
    }
}
