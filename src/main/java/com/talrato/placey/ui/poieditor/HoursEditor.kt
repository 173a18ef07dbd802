package com.talrato.placey.ui.poieditor

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.poi.BusinessHours
import java.text.DateFormatSymbols

/**
 * Edits a place's weekly business hours for the add/edit place pages and the
 * place panel. One row per weekday (keys 0 = Sunday .. 6 = Saturday, as BusinessHours keeps them),
 * each holding that day's periods as "HHmm-HHmm", several separated by ","; an empty row is a day
 * without hours. The confirm button finishes with RESULT_OK and the edited hours under "hours".
 */
class HoursEditor : LayerFragment(R.layout.hours_editor, false) {

  private var hours: BusinessHours? = null
  private val dayEdits = ArrayList<EditText>()

  override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
    super.onFragmentCreated(view, savedInstanceState)
    val list = view.findViewById<LinearLayout>(R.id.hoursList)
    val weekdays = DateFormatSymbols.getInstance().shortWeekdays
    for (day in 0 until 7) {
      val row = LinearLayout(view.context).apply { orientation = LinearLayout.HORIZONTAL }
      row.addView(TextView(view.context).apply { text = weekdays[day + 1] })
      val edit = EditText(view.context).apply {
        setText(hours?.periods?.get(day)?.joinToString(",") { "${it.from}-${it.to}" } ?: "")
      }
      row.addView(edit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      dayEdits.add(edit)
      list.addView(row, list.childCount - 1)
    }
    view.findViewById<View>(R.id.hoursDoneButton).setOnClickListener {
      finishFragment(Activity.RESULT_OK, bundleOf("hours" to readHours()))
    }
  }

  /** The rows as BusinessHours; a piece that is not "HHmm-HHmm" is left out. */
  fun readHours(): BusinessHours {
    val result = BusinessHours()
    dayEdits.forEachIndexed { day, edit ->
      val periods = edit.text.toString().split(",").map { it.trim().split("-") }
        .filter { it.size == 2 && it.all { t -> t.length == 4 && t.all(Char::isDigit) } }
        .map { BusinessHours.Period(it[0], it[1]) }
      if (periods.isNotEmpty()) result.periods[day] = periods.toMutableList()
    }
    return result
  }

  companion object {
    /** Opens the editor over [parentFragment] on [hours], or on [defaultHours] when there are none. */
    @JvmStatic @JvmOverloads
    fun open(parentFragment: Fragment?, hours: BusinessHours?, requestCode: Int,
             resultListener: LayerFragment.ResultListener, defaultHours: BusinessHours? = null) {
      val editor = HoursEditor()
      editor.hours = hours ?: defaultHours
      (parentFragment as LayerFragment).startFragmentForCallback(editor, requestCode, null, resultListener)
    }
  }
}
