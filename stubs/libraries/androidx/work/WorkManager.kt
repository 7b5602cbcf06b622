// Stand-in for androidx.work (not served here): a small working replacement with the members the app calls.
// It runs each worker off the main thread, again after a back-off on retry, and periodic work at its interval.
package androidx.work

import android.content.Context
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

enum class ExistingPeriodicWorkPolicy { KEEP }

open class WorkRequest(val workerClass: Class<out ListenableWorker>, val inputData: Data, val intervalMillis: Long)

class OneTimeWorkRequest private constructor(workerClass: Class<out ListenableWorker>, inputData: Data) :
    WorkRequest(workerClass, inputData, 0L) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var inputData = Data.EMPTY
        fun setInputData(inputData: Data) = apply { this.inputData = inputData }
        fun build() = OneTimeWorkRequest(workerClass, inputData)
    }
}

class PeriodicWorkRequest private constructor(workerClass: Class<out ListenableWorker>, intervalMillis: Long) :
    WorkRequest(workerClass, Data.EMPTY, intervalMillis) {
    class Builder(private val workerClass: Class<out ListenableWorker>, private val repeatInterval: Long, private val unit: TimeUnit) {
        /**
         * Keeps any interval; androidx raises intervals below 15 minutes to 15 minutes.
         */
        fun build() = PeriodicWorkRequest(workerClass, unit.toMillis(repeatInterval))
    }
}

class WorkManager private constructor(private val context: Context) {
    /**
     * One thread runs all workers in turn; androidx runs them in parallel.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "WorkManager").apply { isDaemon = true } }
    private val uniqueWork = HashSet<String>()

    fun enqueue(request: WorkRequest) = schedule(request, 0L, BACKOFF_MILLIS)

    @Synchronized
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        if (uniqueWork.add(name)) enqueue(request)
    }

    private fun schedule(request: WorkRequest, delayMillis: Long, backoffMillis: Long) {
        executor.schedule({
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.inputData)) as CoroutineWorker
            val result = runCatching { runBlocking { worker.doWork() } }.getOrDefault(ListenableWorker.Result.failure())
            when {
                // Doubles the delay with no cap; androidx's exponential back-off, also from 30
                // seconds, stops at five hours.
                result is ListenableWorker.Result.Retry -> schedule(request, backoffMillis, backoffMillis * 2)
                request.intervalMillis > 0L -> schedule(request, request.intervalMillis, BACKOFF_MILLIS)
            }
        }, delayMillis, TimeUnit.MILLISECONDS)
    }

    companion object {
        private const val BACKOFF_MILLIS = 30_000L
        private val instances = WeakHashMap<Context, WorkManager>()

        @JvmStatic
        fun getInstance(context: Context): WorkManager = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { WorkManager(context.applicationContext) }
        }
    }
}
