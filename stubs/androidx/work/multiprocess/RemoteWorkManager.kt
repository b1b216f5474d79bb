// Stand-in for androidx.work.multiprocess.RemoteWorkManager (work-multiprocess is not served):
// only the members YakNotifier calls, handed on to WorkManager in this process.
package androidx.work.multiprocess

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

class RemoteWorkManager private constructor(private val workManager: WorkManager) {

    /**
     * Returns WorkManager's Operation, whereas the library's RemoteWorkManager returns a
     * ListenableFuture<Void> from its enqueue methods.
     */
    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        periodicWork: PeriodicWorkRequest,
    ): Operation = workManager.enqueueUniquePeriodicWork(uniqueWorkName, existingPeriodicWorkPolicy, periodicWork)

    fun enqueueUniqueWork(
        uniqueWorkName: String,
        existingWorkPolicy: ExistingWorkPolicy,
        work: OneTimeWorkRequest,
    ): Operation = workManager.enqueueUniqueWork(uniqueWorkName, existingWorkPolicy, work)

    companion object {
        fun getInstance(context: Context): RemoteWorkManager = RemoteWorkManager(WorkManager.getInstance(context))
    }
}
