/*
 * Binds the launcher screen's views by id when inflate builds it: the status text, the
 * registration form with its name and mobile inputs, the shared action button and the list of
 * apps. Every lookup runs at construction, so a missing id fails at inflate.
 */
package com.dalsaren.distributor.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dalsaren.distributor.R

/** View binding of res/layout/activity_main.xml, written by hand in the generated shape. */
class ActivityMainBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val tvStatus: TextView = root.findViewById(R.id.tvStatus)
    val regForm: LinearLayout = root.findViewById(R.id.regForm)
    val etName: EditText = root.findViewById(R.id.etName)
    val etMobile: EditText = root.findViewById(R.id.etMobile)
    val btnRegister: Button = root.findViewById(R.id.btnRegister)
    val btnAction: Button = root.findViewById(R.id.btnAction)
    val recycler: RecyclerView = root.findViewById(R.id.recycler)

    companion object {
        // There is no parent at inflate time; the caller sets root as the activity's content view.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
