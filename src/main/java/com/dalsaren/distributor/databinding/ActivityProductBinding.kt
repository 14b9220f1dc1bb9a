/*
 * Binds by id the product screen's views: the toolbar, search box, progress bar, empty-list text
 * and list. The binding is built only through inflate.
 */
package com.dalsaren.distributor.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dalsaren.distributor.R

/** View binding of res/layout/activity_product.xml, written by hand in the generated shape. */
class ActivityProductBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val etSearch: EditText = root.findViewById(R.id.etSearch)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val tvEmpty: TextView = root.findViewById(R.id.tvEmpty)
    val recycler: RecyclerView = root.findViewById(R.id.recycler)

    companion object {
        // Inflated without a parent, so the caller must pass root to setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivityProductBinding(inflater.inflate(R.layout.activity_product, null, false))
    }
}
