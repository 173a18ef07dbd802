/*
 * Drives a search field layout through three modes that show a back icon, a cancel label or
 * neither, and passes typing, submit, focus and button events to optional listeners.
 * onFinishInflate picks the starting mode from the back-button flag and wires the click, focus,
 * text and editor-action handlers. When the flag is set, gaining focus moves the bar to open mode;
 * cancel empties the text, drops focus and returns to collapse mode. Each mode change goes through
 * setMode, which lets applyMode update visibility and only then stores the mode and notifies the
 * listener.
 */
package com.talrato.placey.widget.searchbar

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.AppTextView

class SearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Read from the sb_backButtonShow attribute; decides the starting mode and whether gaining
     * focus opens the bar.
     */
    private var backButtonShow = false
    /**
     * Starts at -1, which matches no mode constant, so the first setMode with a valid mode always
     * passes applyMode's equality check.
     */
    private var mode: Int = -1

    /**
     * True only while clearFocus runs, so that requestFocus refuses any request arriving during
     * that window.
     */
    private var clearingFocus = false

    /* Listener */
    var searchFocusChangeListener: SearchFocusChangeListener? = null
    var buttonClickListener: ButtonClickListener? = null
    var queryTextListener: QueryTextListener? = null
    var modeChangeListener: ModeChangeListener? = null

    init {
        inflate(context, R.layout.search_bar, this)
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.SearchBar)
            // The back-button flag defaults to false when absent.
            backButtonShow = typedArray.getBoolean(R.styleable.SearchBar_sb_backButtonShow, false)
            typedArray.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // With the flag set the bar starts collapsed, with the back icon shown; otherwise it
        // starts closed, with both icons hidden.
        setMode(if (backButtonShow) MODE_COLLAPSE else MODE_CLOSE)

        // A no-op click listener makes the background and the field clickable, so taps on them are
        // consumed here instead of reaching views underneath.
        findViewById<View>(R.id.searchFieldBackground)!!.setOnClickListener { doNothing() }
        findViewById<EditText>(R.id.searchFieldEditText)!!.setOnClickListener { doNothing() }
        findViewById<AppImageView>(R.id.backImageView)!!.setOnClickListener { dispatchButtonClick() }
        findViewById<AppImageView>(R.id.cleanImageView)!!.setOnClickListener { clearQuery() }
        findViewById<AppTextView>(R.id.cancelTextView)!!.setOnClickListener { cancelSearch() }
        findViewById<EditText>(R.id.searchFieldEditText)!!.onFocusChangeListener = focusChangeListener
        findViewById<EditText>(R.id.searchFieldEditText)!!.addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.searchFieldEditText)!!.setOnEditorActionListener(editorActionListener)
    }

    /* Click Callback */
    private fun dispatchButtonClick() {
        buttonClickListener?.onButtonClick()
    }

    /**
     * Text is emptied and the empty query reported before focus is dropped, and the mode becomes
     * collapse afterwards, even when the back-button flag is off.
     */
    private fun cancelSearch() {
        findViewById<EditText>(R.id.searchFieldEditText)!!.setText("")
        queryTextListener?.onQueryChanged("")
        clearFocus()
        this.setMode(MODE_COLLAPSE)
    }

    private fun clearQuery() {
        findViewById<EditText>(R.id.searchFieldEditText)!!.setText("")
    }

    /* Mode Changing */
    private fun applyMode(newMode: Int): Boolean {
        if (this.mode == newMode) return false

        when(newMode) {
            MODE_CLOSE -> {
                findViewById<AppImageView>(R.id.backImageView)!!.visibility = View.GONE
                findViewById<AppTextView>(R.id.cancelTextView)!!.visibility = View.GONE
            }
            MODE_COLLAPSE -> {
                findViewById<AppImageView>(R.id.backImageView)!!.visibility = View.VISIBLE
                findViewById<AppTextView>(R.id.cancelTextView)!!.visibility = View.GONE
            }
            MODE_OPEN -> {
                findViewById<AppImageView>(R.id.backImageView)!!.visibility = View.GONE
                findViewById<AppTextView>(R.id.cancelTextView)!!.visibility = View.VISIBLE
            }
            else -> {
                Logger.error(TAG, "setModeFunc error mode: $newMode")
                return false
            }
        }
        return true
    }

    /* Focus Changing */
    private val focusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        if (backButtonShow && hasFocus) {
            this.setMode(MODE_OPEN)
        }
        searchFocusChangeListener?.onFocusChange2(v, hasFocus)
    }

    /* Query Changing */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {}

        // The clean icon tracks emptiness: typing 'a' shows it, and deleting back to '' hides it.
        // The boolean returned by onQueryChanged is ignored.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val newText = s.toString()
            findViewById<AppImageView>(R.id.cleanImageView)!!.visibility = if (newText.isEmpty()) View.GONE else View.VISIBLE
            queryTextListener?.onQueryChanged(newText)
        }
    }

    /**
     * Only the search action is consumed; other actions return false so the default editor
     * handling still runs.
     */
    private val editorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitQuery()
            return@OnEditorActionListener true
        }
        false
    }

    /**
     * Blank input does nothing: for '  ' the trimmed length is 0. Otherwise the keyboard is hidden
     * when no listener is set or onQuerySubmit returns false; returning true leaves the keyboard
     * to the listener.
     */
    fun submitQuery() {
        val searchField = findViewById<EditText>(R.id.searchFieldEditText)!!
        val query = searchField.text
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            if (queryTextListener == null || !queryTextListener!!.onQuerySubmit(query.toString())) {
                DisplayUtils.hideKeyboard(findViewById(R.id.searchFieldEditText))
            }
        }
    }

    /**
     * The flag is raised before super.clearFocus, so requestFocus rejects focus handed back to
     * this bar during release. It is lowered once the field has lost focus and the keyboard is
     * hidden.
     */
    override fun clearFocus() {
        clearingFocus = true
        super.clearFocus()
        findViewById<EditText>(R.id.searchFieldEditText)!!.clearFocus()
        DisplayUtils.hideKeyboard(findViewById(R.id.searchFieldEditText))
        clearingFocus = false
    }

    val query: String
        get() {
            val searchField = findViewById<EditText>(R.id.searchFieldEditText)!!
            return searchField.text.toString()
        }

    fun getMode(): Int {
        return mode
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (clearingFocus) return false
        if (!isFocusable) return false
        return super.requestFocus(direction, previouslyFocusedRect)
    }

    /**
     * Turning the flag on keeps the current mode; turning it off forces close mode.
     */
    fun setBackButtonShow(show: Boolean) {
        backButtonShow = show
        if (!show) {
            // 關閉上一頁按鈕的話 Search bar 的 mode 設回0.
            this.setMode(MODE_CLOSE)
            this.applyMode(MODE_CLOSE)

        }
    }

    fun setMode(newMode: Int) {
        if (this.applyMode(newMode)) {
            this.mode = newMode
            modeChangeListener?.onModeChanged(newMode)
        }
    }

    /**
     * The cursor goes to the end of the new text. Submission happens only when asked for and the
     * query is non-empty, and submitQuery's trim check still skips whitespace-only text.
     */
    fun setQuery(query: String, submit: Boolean) {
        findViewById<EditText>(R.id.searchFieldEditText)!!.setText(query)
        findViewById<EditText>(R.id.searchFieldEditText)!!.setSelection(if (TextUtils.isEmpty(query)) 0 else query.length)
        if (submit && !TextUtils.isEmpty(query)) {
            submitQuery()
        }

    }

    fun setQueryHint(hint: String) {
        with (findViewById<EditText>(R.id.searchFieldEditText)!!) {
            this.hint = hint
        }
    }

    fun setSearchEnable(enable: Boolean) {
        with (findViewById<EditText>(R.id.searchFieldEditText)!!) {
            this.isEnabled = enable
        }
    }

    interface SearchFocusChangeListener {
        fun onFocusChange2(view: View, hasFocus: Boolean)
    }

    interface ButtonClickListener {
        fun onButtonClick()
    }

    interface QueryTextListener {
        fun onQueryChanged(query: String): Boolean
        fun onQuerySubmit(query: String): Boolean
    }

    interface ModeChangeListener {
        fun onModeChanged(mode: Int)
    }

    private fun doNothing() {}

    companion object {

        private val TAG = SearchBar::class.java.simpleName

        /**
         * Mode values accepted by setMode and reported to ModeChangeListener.
         */
        const val MODE_CLOSE = 0
        const val MODE_COLLAPSE = 1
        const val MODE_OPEN = 2
    }

}
