package com.talrato.placey.base

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.talrato.placey.util.Dumps

/**
 * Finding fragments in the page stack (by tag, the top page) and adding, showing or hiding
 * pages outside the stack. The back stack entry names are the fragment tags (Dumps.tagOf).
 */
object FragmentLookup {

    /** How [add] adds a page: to the back stack or not, losing state allowed, shown, animated. */
    class Config(
        @JvmField val addToBackStack: Boolean,
        @JvmField val allowStateLoss: Boolean,
        @JvmField val visible: Boolean,
        @JvmField val animated: Boolean
    )

    @JvmStatic
    fun findFragment(manager: FragmentManager?, tag: String?): Fragment? = manager?.findFragmentByTag(tag)

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> findByTag(manager: FragmentManager?, tag: String?): T? = findFragment(manager, tag) as? T

    /** In the page stack of [fragment]'s host (a LayerFragment), else its own children. */
    @JvmStatic
    fun <T : Fragment> findByTag(fragment: Fragment?, tag: String?): T? =
        findByTag((fragment as? LayerFragment)?.hostFragmentManager ?: fragment?.childFragmentManager, tag)

    @JvmStatic
    fun <T : Fragment> findByTag(activity: Activity?, tag: String?): T? =
        findByTag((activity as? FragmentActivity)?.supportFragmentManager, tag)

    /** The page named by the last back stack entry, else the last shown LayerFragment added. */
    private fun topOf(manager: FragmentManager): LayerFragment? {
        val count = manager.backStackEntryCount
        if (count > 0) {
            val top = manager.findFragmentByTag(manager.getBackStackEntryAt(count - 1).name)
            if (top is LayerFragment) return top
        }
        return manager.fragments.lastOrNull { it is LayerFragment && it.isAdded && !it.isHidden } as LayerFragment?
    }

    /** The page on top, going down into host fragments' own stacks. */
    @JvmStatic
    fun findTopLayerFragment(manager: FragmentManager): LayerFragment? {
        var top = topOf(manager) ?: return null
        while (top.isHostFragment() && top.isAdded) {
            top = topOf(top.childFragmentManager) ?: break
        }
        return top
    }

    /** The last visible one of [fragments], or null. */
    @JvmStatic
    fun findTop(fragments: List<Fragment>?): LayerFragment? =
        fragments?.lastOrNull { it is LayerFragment && it.isAdded && it.isVisible } as LayerFragment?

    /** A page uncovered by a pop is told it is visible again. */
    @JvmStatic
    fun notifyTopFragment(activity: Activity?, top: Fragment?) {
        if (activity == null || activity.isFinishing) return
        (top as? LayerFragment)?.performStateChanged(true)
    }

    /** Pops every page above [fragment] in [manager]'s back stack, so it is on top. */
    @JvmStatic
    fun bringToFront(manager: FragmentManager, fragment: Fragment) {
        if (manager.isStateSaved) return
        manager.popBackStackImmediate(Dumps.tagOf(fragment), 0)
    }

    @JvmStatic
    fun bringToFrontInActivity(activity: FragmentActivity, fragment: Fragment) =
        bringToFront(activity.supportFragmentManager, fragment)

    @JvmStatic
    fun add(manager: FragmentManager, containerId: Int, fragment: Fragment, config: Config) {
        val tag = Dumps.tagOf(fragment)
        val transaction = manager.beginTransaction()
        if (config.animated) transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        transaction.add(containerId, fragment, tag)
        if (!config.visible) transaction.hide(fragment)
        if (config.addToBackStack) transaction.addToBackStack(tag)
        if (config.allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
    }

    @JvmStatic
    fun show(manager: FragmentManager, fragment: Fragment) {
        manager.beginTransaction().show(fragment).commitAllowingStateLoss()
    }

    /** Hides the page, keeping it added, so the page below shows again. */
    @JvmStatic
    fun push(manager: FragmentManager, fragment: Fragment) {
        manager.beginTransaction().hide(fragment).commitAllowingStateLoss()
    }

    @JvmStatic
    fun remove(manager: FragmentManager, fragment: Fragment, allowStateLoss: Boolean) {
        val transaction = manager.beginTransaction().remove(fragment)
        if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
    }
}
