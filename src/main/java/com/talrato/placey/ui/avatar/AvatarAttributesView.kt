/*
 * A panel that edits an avatar's gender, skin color and body shape. Each control writes its value
 * straight into the shared AvatarManager state and asks the page to refresh its save text.
 * attachPage must run before any interaction: it stores the page and keeps a cloned snapshot of
 * the manager's state, which is bound to the controls just before the first draw. Cancel writes
 * that snapshot back into the manager, while confirm compares it with the live state to log
 * analytics. Both buttons then remove the panel from its parent.
 */
package com.talrato.placey.ui.avatar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.talrato.placey.R
import com.talrato.placey.service.avatar.AvatarManager
import com.talrato.placey.unity.applinks.model.AvatarAttributes
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.sdk.api.Avatars

@SuppressLint("ViewConstructor")
class AvatarAttributesView(context: Context) : RelativeLayout(context) {
    /**
     * Set in attachPage; a listener that fires before attachPage throws, because this field is
     * still uninitialized.
     */
    private lateinit var page: AvatarWardrobePage
    /**
     * Snapshot taken at attach time and never updated while the panel is open. Cancel restores
     * from it, and confirm compares against it.
     */
    private lateinit var attributes: AvatarAttributes

    init {
        // Inflating with this as the root places the layout inside this RelativeLayout and returns
        // this. The background and touch listener therefore apply to the panel itself.
        val v = View.inflate(context, R.layout.avatar_attributes_view, this)
        v.setBackgroundColor(Color.WHITE)
        v.setOnTouchListener(ConsumeTouchListener)

        findViewById<TextView>(R.id.maleTextView).setOnClickListener(::selectGender)
        findViewById<TextView>(R.id.femaleTextView).setOnClickListener(::selectGender)
        findViewById<TextView>(R.id.notSpecifiedTextView).setOnClickListener(::selectGender)

        findViewById<SkinColorSeekBar>(R.id.skinColorSeekbar).setOnProgressChangeListener(object: SkinColorSeekBar.OnProgressChangeListener {
            override fun onProgressChanged(progress: Int) {
                // Edits go live on every progress change, not only on confirm. The progress is
                // passed on as a string.
                AvatarManager.getInstance(context).applySkinColor(progress.toString())
                page.invalidateSaveTextView()
            }
        })

        findViewById<HorizontalBodyParamBar>(R.id.bodyShapeBar).setOnProgressChangedListener(object: HorizontalBodyParamBar.OnProgressChangedListener {
            override fun onProgressChanged(progress: Int) {
                AvatarManager.getInstance(context).applyMorph(progress.toString())
                page.invalidateSaveTextView()
            }
        })

        findViewById<Button>(R.id.cancelButton).setOnClickListener { applyAttributes() }
        findViewById<Button>(R.id.confirmButton).setOnClickListener { commitChanges() }
    }

    /**
     * Undoes the live edits by pushing the snapshot's values back into the manager.
     */
    private fun saveAttributesToManager() {
        AvatarManager.getInstance(context).gender = attributes.gender
        AvatarManager.getInstance(context).applyMorph(attributes.morph)
        AvatarManager.getInstance(context).applySkinColor(attributes.skinColor)
    }

    private fun bindAttributes() {
        val view = when (attributes.gender) { "" -> findViewById(R.id.maleTextView); "" -> findViewById(R.id.femaleTextView); "" -> findViewById<TextView>(R.id.notSpecifiedTextView); else -> null }
        selectGender(view)

        // String.toInt throws NumberFormatException if the stored value is not an integer.
        findViewById<SkinColorSeekBar>(R.id.skinColorSeekbar).setProgress(attributes.skinColor.toInt())
        findViewById<HorizontalBodyParamBar>(R.id.bodyShapeBar).setProgress(attributes.morph.toInt())
    }

    private fun applyAttributes() {
        saveAttributesToManager()
        refresh()
    }

    private fun commitChanges() {
        // state carries the live edits, while attributes still holds the values from before
        // editing.
        val state = AvatarManager.getInstance(context).avatarState

        if (attributes.morph != state.morph) {
            val value = state.morph.toInt()
            // Buckets the new morph value. For example, 70 takes the first branch, 40 the second,
            // exactly 25 the third, and 10 the else branch.
            val type = when {
                value > 66 -> ""
                value > 25 -> ""
                value == 25 -> ""
                else -> ""
            }
            Analytics.logEvent("AvatarWardrobe", "ChangeBodyType", type)
            Analytics.logEvent("AvatarWardrobe_PostureChanged", bundleOf("type" to type))
        }
        if (attributes.skinColor != state.skinColor) {
            Analytics.logEvent("AvatarWardrobe_SkinColorChanged")
        }
        // Only a gender change pushes attributes through Avatars and rebuilds the wardrobe. Skin
        // and morph changes are only logged here.
        if (attributes.gender != state.gender) {
            Analytics.logEvent("AvatarWardrobe", "ChangeGender", state.gender)
            Analytics.logEvent("AvatarWardrobe_GenderChanged", bundleOf("gender" to state.gender))

            Avatars.updateAttributes(state)

            page.prepareWardrobeState()
        }

        // Closes the panel without restoring the snapshot, so the manager keeps the edits.
        refresh()
    }

    fun attachPage(page: AvatarWardrobePage) {
        this.page = page
        // Cloning keeps later live edits to the manager from changing this baseline.
        attributes = AvatarManager.getInstance(context).avatarState.clone()

        // bind the attributes once, right before the first draw
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself first so binding runs only once. Returning true lets
                // the draw go ahead.
                viewTreeObserver.removeOnPreDrawListener(this)
                bindAttributes()
                return true
            }
        })
    }

    fun refresh() {
        // The panel is detached from its parent rather than redrawn.
        DisplayUtils.removeFromParent(this)
    }

    private fun selectGender(view: View?) {
        // A null view leaves both the selection and the manager's gender unchanged.
        if (view == null) return

        // Identity comparison, so at most one of the three labels ends up selected.
        findViewById<TextView>(R.id.maleTextView).also { it.isSelected = it === view }
        findViewById<TextView>(R.id.femaleTextView).also { it.isSelected = it === view }
        findViewById<TextView>(R.id.notSpecifiedTextView).also { it.isSelected = it === view }

        // Writes the chosen gender into the manager, which is the value commitChanges compares
        // against the snapshot.
        when (view) {
            findViewById<TextView>(R.id.maleTextView) -> AvatarManager.getInstance(context).gender = ""
            findViewById<TextView>(R.id.femaleTextView) -> AvatarManager.getInstance(context).gender = ""
            findViewById<TextView>(R.id.notSpecifiedTextView) -> AvatarManager.getInstance(context).gender = ""
        }
    }

    /**
     * Returning true marks every touch as handled, so touches never reach views beneath the panel.
     */
    private object ConsumeTouchListener : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }
}
