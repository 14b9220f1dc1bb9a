/*
 * Binds the four text views of one list card; CardAdapter creates one binding for each view
 * holder.
 */
package com.dalsaren.distributor.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalsaren.distributor.R

/** View binding of res/layout/item_card.xml, written by hand in the generated shape. */
class ItemCardBinding private constructor(val root: View) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvBadge: TextView = root.findViewById(R.id.tvBadge)
    val tvLine1: TextView = root.findViewById(R.id.tvLine1)
    val tvLine2: TextView = root.findViewById(R.id.tvLine2)

    companion object {
        // The parent and the attach flag are passed through as given; CardAdapter passes false,
        // because RecyclerView attaches holder views itself.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemCardBinding(inflater.inflate(R.layout.item_card, parent, attachToParent))
    }
}
