/*
 * Holds a typed reference to each view of the activation screen, all looked up by id while the
 * binding is built from the inflated layout. Construction is private, so inflate is the only way
 * in, and its root must then be handed to setContentView. A view id missing from the layout, or a
 * view whose type differs from the declared field type, fails at inflate time rather than at first
 * use.
 */
package com.dalsaren.distributor.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dalsaren.distributor.R

/** View binding of res/layout/activity_activate.xml, written by hand in the generated shape. */
class ActivityActivateBinding private constructor(val root: View) {
    /**
     * The lookups run in declaration order inside the constructor, so every field is ready once
     * inflate returns.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val tvHwid: TextView = root.findViewById(R.id.tvHwid)
    val tvBadge: TextView = root.findViewById(R.id.tvBadge)
    val tvInfo: TextView = root.findViewById(R.id.tvInfo)
    val tvWarn: TextView = root.findViewById(R.id.tvWarn)
    val form: LinearLayout = root.findViewById(R.id.form)
    val tvPlanTitle: TextView = root.findViewById(R.id.tvPlanTitle)
    val rgEdition: RadioGroup = root.findViewById(R.id.rgEdition)
    val rbSingle: RadioButton = root.findViewById(R.id.rbSingle)
    val rbMulti: RadioButton = root.findViewById(R.id.rbMulti)
    val tvFull: TextView = root.findViewById(R.id.tvFull)
    val multiBox: LinearLayout = root.findViewById(R.id.multiBox)
    val etServer: EditText = root.findViewById(R.id.etServer)
    val etMaxPcs: EditText = root.findViewById(R.id.etMaxPcs)
    val etExpiry: EditText = root.findViewById(R.id.etExpiry)
    val etNotes: EditText = root.findViewById(R.id.etNotes)
    val btnActivate: Button = root.findViewById(R.id.btnActivate)
    val btnDeactivate: Button = root.findViewById(R.id.btnDeactivate)
    val btnCall: Button = root.findViewById(R.id.btnCall)
    val btnWa: Button = root.findViewById(R.id.btnWa)

    companion object {
        // The layout is inflated with no parent and not attached, so the activity's
        // setContentView(root) is what places it on screen.
        fun inflate(inflater: LayoutInflater) =
            ActivityActivateBinding(inflater.inflate(R.layout.activity_activate, null, false))
    }
}
