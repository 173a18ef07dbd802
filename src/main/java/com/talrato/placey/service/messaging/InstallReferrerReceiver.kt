/*
 * Captures the install campaign source when the install-referrer broadcast arrives and hands it to
 * a background upload job. With a recent enough Play Store it queries InstallReferrerClient;
 * otherwise it parses the referrer extra from the broadcast. Both paths pull utm_source out of the
 * referrer string and call enqueueUploadWork, which queues UploadWorker with the source, install
 * version and install timestamp.
 */
package com.talrato.placey.service.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.talrato.placey.util.AppInfo

class InstallReferrerReceiver: BroadcastReceiver() {

    companion object {
        /**
         * Returns the value of the first utm_source=value pair, or "" if there is none. Pairs
         * without exactly one = are skipped, and the value is not URL-decoded.
         */
        fun extractUtmSource(data: String): String {
            //e.g. utm_source=app&utm_medium=mobile
            data.split("&").forEach {
                val pair = it.split("=")
                if (pair.size == 2) {
                    if (pair.first() == "utm_source") {
                        return pair.last()
                    }
                }
            }

            return ""
        }

        /**
         * 確保PlayStore支援Install Referrer
         */
        fun supportsInstallReferrer(context: Context): Boolean {
            return try {
                // Compares the Play Store's version code with a minimum; if the Play Store is
                // missing, the lookup throws and the result is false.
                val pi = context.packageManager.getPackageInfo("com.android.vending", 0)
                pi.versionCode >= 80837300
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        fun enqueueUploadWork(context: Context, source: String, installVersion: String, timestamp: Long) {
            // An empty source queues nothing; these data keys must match the ones UploadWorker
            // reads.
            if (source.isEmpty()) return

            val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)

            val data = Data.Builder()
            data.putString("source", source)
            data.putString("install_version", installVersion)
            data.putLong("install_timestamp", timestamp)

            //Add to request
            request.setInputData(data.build())

            //Enqueue to workmanager
            WorkManager.getInstance(context).enqueue(request.build())
        }
    }

    /**
     * Assigned on each connection attempt and used by the listener.
     */
    private lateinit var referrerClient: InstallReferrerClient

    private fun startReferrerConnection(context: Context) {
        referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            private var setupFinished = false
            // On OK, queues the source, install version and server-side install-begin seconds,
            // swallowing any read errors. The connection is ended whatever the response code.
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    setupFinished = true
                    try {
                        referrerClient.installReferrer?.let {
                            val utmSource = extractUtmSource(it.installReferrer)
                            enqueueUploadWork(context, utmSource,
                                    it.installVersion, it.installBeginTimestampServerSeconds)
                        }
                    } catch (ignore: Exception) {
                    }
                }
                referrerClient.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
                // Reconnects with the same listener only if setup never succeeded.
                if (!setupFinished) {
                    referrerClient.startConnection(this)
                }
            }
        })
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (supportsInstallReferrer(context)) {
            startReferrerConnection(context)
        }
        else {
            // Fallback: uses the broadcast's referrer extra, the app's own version name and a
            // timestamp of 0.
            val referrer = intent?.getStringExtra("referrer") ?: ""
            enqueueUploadWork(context, extractUtmSource(referrer), AppInfo.getVersionName(context), 0)
        }
    }
}
