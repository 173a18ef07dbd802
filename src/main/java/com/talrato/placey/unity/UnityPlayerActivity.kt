/*
 * Hosts a Unity player view inside an Android activity and forwards each lifecycle, memory,
 * configuration and focus callback to it. The player is created once in onPostCreate, after the
 * layout exists, and placed into the unityView frame. Until then, every forward is skipped by the
 * null-safe calls. attachPlayer and detachPlayer let other screens move the same player into
 * another container and back to its first one. Creating the player also calls ToUnity.pause once,
 * which balances the active count that ToUnity starts at one.
 */
package com.talrato.placey.unity

import android.annotation.SuppressLint
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragmentActivity
import com.talrato.placey.unity.applinks.ToUnity

@SuppressLint("Registered")
open class UnityPlayerActivity : LayerFragmentActivity() {
    companion object {
        private val TAG = UnityPlayerActivity::class.java.simpleName
    }

    /**
     * Owned by this activity, and only initPlayer assigns it because the setter is private; it
     * stays null until onPostCreate has run.
     */
    var unityPlayer: WrappedUnityPlayer? = null
        private set

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        unityPlayer?.configurationChanged(newConfig)
    }

    override fun onDestroy() {
        super.onDestroy()
        unityPlayer?.destroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        unityPlayer?.lowMemory()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one rather than the
        // one that started the activity.
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        unityPlayer?.pause()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Hides the base frame each time onPostCreate runs, before initPlayer may put the player
        // into it.
        findViewById<FrameLayout>(R.id.unityView)?.visibility = View.INVISIBLE
        initPlayer()
    }

    override fun onResume() {
        super.onResume()
        unityPlayer?.resume()
    }

    override fun onStart() {
        super.onStart()
        unityPlayer?.start()
    }

    override fun onStop() {
        super.onStop()
        unityPlayer?.stop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the critical running level is treated as low memory; every other trim level is not
        // passed to the player.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            unityPlayer?.lowMemory()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        unityPlayer?.windowFocusChanged(hasFocus)
    }

    /**
     * Does nothing before onPostCreate, because the player is still null.
     */
    fun attachPlayer(container: ViewGroup) {
        Logger.info(TAG, "attach UnityPlayer on $container")
        unityPlayer?.attachTo(container)
    }

    /**
     * Passes no callback, so the player only goes back to the first container it was attached to.
     */
    fun detachPlayer() {
        Logger.info(TAG, "detach UnityPlayer")
        unityPlayer?.detach()
    }

    private fun initPlayer() {
        // The null check means the player is created at most once per activity instance, even if
        // onPostCreate runs again.
        if (unityPlayer == null) {
            val baseContainer = findViewById<FrameLayout>(R.id.unityView)

            unityPlayer = WrappedUnityPlayer(this).apply {
                // The "gles_mode" setting, or 1 when it is absent, is passed to init before
                // attachTo puts the view into the layout.
                init(settings.getInt("gles_mode", 1), false)

                attachTo(baseContainer)
            }

            // drop ToUnity's initial active count
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // activeCount starts at 1, so this first call brings it to 0 and sends Pause; a later
            // ToUnity.resume raises it back to 1.
            ToUnity.pause()
        }
    }

}
