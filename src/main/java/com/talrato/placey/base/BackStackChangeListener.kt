/*
 * One-shot back-stack listener that runs after a finishing LayerFragment has been popped. It tells
 * that fragment's callback fragment it will become visible and, when a request code was set,
 * delivers the result to it.
 */
package com.talrato.placey.base

import androidx.fragment.app.FragmentManager
import com.talrato.app.log.Logger
import com.talrato.placey.util.Dumps

class BackStackChangeListener(private val finishBackStack: FinishBackStack, private val fm: FragmentManager) : FragmentManager.OnBackStackChangedListener {
  override fun onBackStackChanged() {
    // Unregistering first makes this fire only once; FinishBackStack registers a new listener for
    // each finish.
    fm.removeOnBackStackChangedListener(this)

    Logger.verbose(LayerFragment.TAG, "  - onBackStackChanged ... " + finishBackStack.fragment.getCallbackFragment() + ", " + finishBackStack.fragment.isBottomNavigationShown)
    val callback = finishBackStack.fragment.getCallbackFragment()
    if (callback != null) {
      callback.onFragmentWillVisible()
      val request = finishBackStack.fragment.getRequestCode()
      // A request code of 0 skips result delivery, though onFragmentWillVisible has already been
      // called.
      if (request != 0) {
        // Fall back to a default result when none was set
        if (finishBackStack.fragment.fragmentResult == null) {
          // With request 5 and no result set, the callback receives (5, Int.MIN_VALUE, null).
          finishBackStack.fragment.fragmentResult = LayerFragment.FragmentResult(Int.MIN_VALUE, null)
        }
        finishBackStack.fragment.fragmentResult?.let {
          Logger.debug(LayerFragment.TAG, "onFragmentResult [$callback] { called: ${Dumps.nameOf(finishBackStack.fragment)}, request: $request, result: ${it.code}, data: ${Dumps.dump(it.data)} }")
          callback.deliverResult(request, it.code, it.data)
        }
      }
    }
  }
}
