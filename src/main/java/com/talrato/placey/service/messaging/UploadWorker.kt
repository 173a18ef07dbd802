/*
 * Background job that passes the source, install version and timestamp queued by the referrer
 * receiver to ApiErrorReporter, using "" and 0 for missing values. It always returns success, so
 * it is never retried.
 */
package com.talrato.placey.service.messaging

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.talrato.sdk.api.ApiErrorReporter

class UploadWorker(private val appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        inputData.run {
            ApiErrorReporter.report(appContext, getString("source") ?: "",
                    getString("install_version") ?: "",
                    getLong("install_timestamp", 0),
                    false)
        }

        return Result.success()
    }
}
