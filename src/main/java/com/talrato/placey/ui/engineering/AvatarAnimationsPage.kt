/*
 * An engineering screen for inspecting and exporting avatar animations. It switches the resource
 * environment and wardrobe visibility flags in AppConfig. It lets the user pick a place that fills
 * the aType and pType fields, lists the matching animation names, and exports a set of animation
 * ids to webp files. An export parses the id field, checks the needed files, then works through a
 * queue of six-id batches one at a time: each batch downloads its animations, hands them to Unity
 * for export once every download has reported, and encodes the frames to webp. Results from all
 * batches gather in exportedList, which goes to the preview page after the last batch.
 */
package com.talrato.placey.ui.engineering

import com.talrato.app.util.RequestCode
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.AppNativeLib
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.service.avatar.AvatarExporter
import com.talrato.placey.service.avatar.AvatarManager
import com.talrato.placey.ui.publish.PlacePickerActivity
import com.talrato.placey.unity.applinks.model.AnimationExportConfig
import com.talrato.placey.unity.applinks.model.AnimationExportConfig.AnimationItem
import com.talrato.placey.unity.applinks.FromUnity
import com.talrato.placey.unity.applinks.ToUnity
import com.talrato.placey.util.ToastUtils
import com.google.common.collect.Lists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.parceler.Parcels
import java.io.File
import java.util.ArrayDeque
import java.util.Locale
import java.util.Queue

class AvatarAnimationsPage : LayerFragment(R.layout.engineering_avatar_animations_page) {
    /**
     * Cleared at the start of each export and appended to by each finished batch, so the preview
     * page receives the items of the whole run.
     */
    private val exportedList = ArrayList<AnimationItem>()
    /**
     * Created anew for each export; the completion callback dismisses it through the run receiver.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)
        toolbar.setTitle("Avatar Animations")
    }

    override fun onFragmentCreated(view: View) {
        super.onFragmentCreated(view)
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    @SuppressLint("SetTextI18n", "NewApi")
    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        view.findViewById<Spinner>(R.id.resEnvSpinner).run {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                arrayOf("production", "stage"))
            val envSettings = AppConfig.getInstance(context!!)
            // Position 0 is "production" and 1 is "stage", matching the array order above.
            setSelection(if (!envSettings.isProduction()) 1 else 0)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    val isProd = position == 0
                    // Only a selection that differs from the stored value writes the flag and
                    // restarts, so selecting the already stored environment leaves everything as
                    // it is.
                    if (isProd != envSettings.isProduction()) {
                        envSettings.putBoolean("production", isProd)
                        ToastUtils.show(context!!, "Set resource environment to " + (if (isProd) "production" else "stage") + ".")
                        // The manager reset and app restart run on the application handler 300 ms
                        // after the toast has been posted.
                        ApplicationLoader.handler.postDelayed(Runnable {
                            AvatarManager.getInstance(context).reset()
                            ApplicationLoader.restart()
                        }, 300L)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }

        val prefs = AppConfig.getInstance(context!!)
        view.findViewById<CheckBox>(R.id.itemsVisibleCheckBox).run {
            isChecked = prefs.isDeveloperMode()
            setOnCheckedChangeListener { _, isChecked ->
                prefs.putBoolean("developer_mode", isChecked)
                ToastUtils.show(context!!, "Set all items in wardrobe " + if (isChecked) "visible" else "partially visible")
            }
        }

        view.findViewById<TextView>(R.id.locationTextView).setOnClickListener {
            // The picked place comes back in onActivityResult under PICKER_REQUEST_CODE.
            startActivityForResult(Intent(activity, PlacePickerActivity::class.java), PICKER_REQUEST_CODE)
        }
        view.findViewById<TextView>(R.id.resultsTextView).visibility = View.GONE

        view.findViewById<TextView>(R.id.exportPathTextView).run {
            // startExport reads the export path back from this view's text.
            text = FileSystem.createFolder(FileSystem.getApplicationDir(), "exported").toString()
        }

        view.findViewById<Button>(R.id.queryButton).setOnClickListener {
            queryAnimations()
        }

        view.findViewById<Button>(R.id.exportButton).setOnClickListener {
            startExport()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == PICKER_REQUEST_CODE) {
            // The picker returns a Parcels-wrapped GeoInfo under the "data" extra; its place types
            // prefill the two query fields.
            val info = Parcels.unwrap<GeoInfo>(data!!.getParcelableExtra<Parcelable>("data"))
            view!!.findViewById<TextView>(R.id.locationTextView).text = info.name
            view!!.findViewById<EditText>(R.id.atypeEditText).setText(info.place.aType)
            view!!.findViewById<EditText>(R.id.ptypeEditText).setText(info.place.pType)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun queryAnimations() {
        val manager = AvatarManager.getInstance(context)

        val aType = view!!.findViewById<EditText>(R.id.atypeEditText).text.toString().trim()
        val pType = view!!.findViewById<EditText>(R.id.ptypeEditText).text.toString().trim()

        // Both fields are trimmed before the query, and the resulting names are shown one per
        // line.
        val names = manager.queryAnimations(aType, pType)
        view!!.findViewById<TextView>(R.id.resultsTextView).run {
            text = names.joinToString("\n")
            visibility = View.VISIBLE
        }
    }

    private fun startExport() {
        exportedList.clear()

        val exportPath = view!!.findViewById<TextView>(R.id.exportPathTextView).text.toString()
        // A non-numeric id makes parseAnimationIds throw; that case is treated as no ids, which
        // the check below rejects with a toast.
        val ids = try {
            parseAnimationIds(view!!.findViewById<EditText>(R.id.animationIdEditText).text.toString())
        } catch (e: NumberFormatException) {
            emptyList<String>()
        }
        Logger.d(TAG, "export { path: $exportPath, id: $ids }")
        if (ids.isEmpty() || TextUtils.isEmpty(exportPath)) {
            ToastUtils.show(context!!)
            return
        }

        // The callback receives whether the needed files are present; on false nothing further
        // happens and no dialog is shown.
        AvatarManager.getInstance(context).checkNecessaryFiles {
            if (it) {
                runOnMainThread {
                    progressDialog = ProgressDialog(context)
                    progressDialog?.run {
                        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                        setMessage("Exporting...")
                        isIndeterminate = true
                        show()

                        // ids are exported in batches of 6
                        val queue = ArrayDeque(ids.chunked(6))
                        // The completion callback runs on whatever thread the last batch finished
                        // on, so dismissal and navigation are posted to the main thread.
                        exportNext(exportPath, queue) {
                            runOnMainThread {
                                dismiss()
                                AvatarPreviewPage.show(this@AvatarAnimationsPage, exportPath, exportedList)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts either a range "a-b" or a comma list. For example, "3-5" gives anim_00003,
     * anim_00004 and anim_00005, and "7, 7,12" gives anim_00007 and anim_00012 after distinct. A
     * range with other than two numbers, or a reversed one such as "5-3", yields an empty list.
     */
    private fun parseAnimationIds(s: String): List<String> {
        val list: MutableList<String> = mutableListOf()
        if (s.contains("-")) {
            s.split("-").filter{ it.trim().isNotEmpty() }.map { it.trim().toInt() }.run {
                if (this.size == 2)
                    list.addAll((this[0]..this[1]).map { String.format(Locale.ENGLISH, "anim_%05d", it) })
            }
        } else {
            list.addAll(s.split(",").filter { it.trim().isNotEmpty() }.map { String.format(Locale.ENGLISH, "anim_%05d", it.trim().toInt()) }.distinct())
        }
        return list
    }

    /**
     * Batches run strictly in sequence: the next one is polled only from inside the previous
     * batch's callback, so one batch downloads and exports at a time. An empty queue calls the
     * callback at once.
     */
    private fun exportNext(exportPath: String, queue: Queue<List<String>>, callback: () -> Unit) {
        if (queue.isNotEmpty()) {
            exportItems(exportPath, queue.poll()) { result ->
                exportedList.addAll(result)
                exportNext(exportPath, queue, callback)
            }
        } else {
            callback()
        }
    }

    /**
     * [callback] is called on IO.
     */
    private fun exportItems(exportPath: String, ids: List<String>, callback: (List<AnimationItem>) -> Unit) {
        val manager = AvatarManager.getInstance(context)
        val wearing = manager.wearingAccessories
        // When nothing is worn, the default accessories are added to this list before the config
        // takes a copy of it.
        if (wearing.isEmpty()) {
            wearing.addAll(AvatarManager.DEFAULT_ACCESSORIES)
        }
        Logger.d(TAG, "export { path: $exportPath, ids: $ids, wearing: $wearing, attributes: ${manager.avatarState} }")
        // The items list starts empty and is filled by the download callbacks below.
        val config = AnimationExportConfig(FileSystem.resourcesDir.path, FromUnity::class.java.name,
            FileSystem.tempDir.path, String(AppNativeLib.getAppCipherKey(), Charsets.UTF_8),
            66, manager.faceFile.path, manager.avatarState, Lists.newArrayList(wearing), Lists.newArrayList())

        // The listener fires after ids.size countdowns. Every download counts down, successful or
        // not, so by then config.items holds every successfully downloaded id of this batch, in
        // download completion order.
        val barrier = CompletionBarrier(ids.size).apply {
            // The listener is attached before any download starts, so it is in place for the final
            // countdown.
            addListener {
                ToUnity.exportAvatar(config) { result ->
                    Logger.d(TAG, "export > unity exported: $result")
                    // For each exported pair, a null frame count becomes 0. Only items whose webp
                    // encoding returns true are passed on, so failed encodings stay out of
                    // exportedList.
                    GlobalScope.launch(Dispatchers.IO) {
                        val exported = mutableListOf<AnimationItem>()
                        for (pair in result) {
                            val name = pair.first.id
                            val frames = pair.second ?: 0
                            // The output is named after the id in the export folder, for example
                            // anim_00003.webp.
                            val file = File(exportPath, "$name.webp")
                            Logger.d(TAG, "export > name: $name, frames: $frames")
                            if (AvatarExporter.obtain(context!!).encodeWebp(name, frames, config.exportPath(), file.path))
                                exported.add(pair.first)
                        }
                        Logger.d(TAG, "export completed: ${Thread.currentThread().name}")
                        withContext(Dispatchers.IO) {
                            callback(exported)
                        }
                    }
                }
            }
        }

        // All downloads of the batch start together, and each callback counts down exactly once,
        // whether it succeeded or failed. For example, a batch of six with one failed download
        // fires the listener after six countdowns with five items in the config.
        for (id in ids) {
            manager.downloadAnimation(id) {
                if (it) {
                    config.items().add(AnimationItem(id, 288, 288, id, true, false))
                    barrier.countDown()
                } else {
                    Logger.e(TAG, "failed downloading animation $id")
                    barrier.countDown()
                }
            }
        }
    }

    companion object {
        private val TAG = AvatarAnimationsPage::class.java.simpleName
        /**
         * Generated once for the class and used to match the picker's result in onActivityResult.
         */
        val PICKER_REQUEST_CODE = RequestCode.generate()
    }
}
