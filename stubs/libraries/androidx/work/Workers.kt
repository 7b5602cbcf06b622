// Stand-in for androidx.work (not served here): a small working replacement with the members the app calls.
package androidx.work

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class WorkerParameters(val inputData: Data)

class ForegroundInfo(val notificationId: Int, val notification: Notification)

abstract class ListenableWorker(val applicationContext: Context, private val parameters: WorkerParameters) {
    val inputData: Data get() = parameters.inputData

    sealed class Result {
        class Success : Result()
        class Failure : Result()
        class Retry : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun failure(): Result = Failure()
            @JvmStatic fun retry(): Result = Retry()
        }
    }
}

abstract class CoroutineWorker(context: Context, parameters: WorkerParameters) :
    ListenableWorker(context.applicationContext, parameters) {
    abstract suspend fun doWork(): Result

    open suspend fun getForegroundInfo(): ForegroundInfo = error("No foreground information")

    /**
     * Only posts the notification; androidx also runs the worker as a foreground service showing
     * it.
     */
    suspend fun setForeground(foregroundInfo: ForegroundInfo) {
        applicationContext.getSystemService(NotificationManager::class.java)
            .notify(foregroundInfo.notificationId, foregroundInfo.notification)
    }
}
