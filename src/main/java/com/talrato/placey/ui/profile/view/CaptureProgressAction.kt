/*
 * Pushes a progress value into the profile adapter's header offset, but only for intents whose
 * capture type extra is 4097.
 */
package com.talrato.placey.ui.profile.view

import android.content.Intent

internal class CaptureProgressAction /* package */(val receiver: MyBroadcastReceiver, val intent: Intent,
                                                   val progress: Int) : () -> Unit {

	// Update progress
    override fun invoke() {
        // A missing capture type extra also defaults to 4097, so such intents update the offset
        // too.
        if (intent.getIntExtra("BUNDLE_KEY_CAPTURETYPE", 4097) == 4097)
            receiver.profileView.mAdapter.setHeaderOffset(progress)
    }
}
