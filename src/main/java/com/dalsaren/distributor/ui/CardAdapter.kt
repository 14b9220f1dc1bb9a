/*
 * Shows a list of Row values as cards and reports taps. Screens replace the whole list through
 * submit, and each bind copies one row into the card's text views and badge and sets a fresh tap
 * listener, so a recycled card always reports the row it currently shows.
 */
package com.dalsaren.distributor.ui

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalsaren.distributor.databinding.ItemCardBinding

/** One card of a list: [key] says what a tap opens. */
data class Row(
    val key: String,
    val title: String,
    val badge: String,
    val badgeColor: Int,
    val line1: String,
    val line2: String,
)

/** The card list of the screens; a tap hands the row to [onClick]. */
class CardAdapter(private val onClick: (Row) -> Unit) : RecyclerView.Adapter<CardAdapter.Holder>() {

    class Holder(val b: ItemCardBinding) : RecyclerView.ViewHolder(b.root)

    private var rows: List<Row> = emptyList()

    /**
     * The list is stored as given, and notifyDataSetChanged rebinds every visible card; an empty
     * list clears the screen.
     */
    fun submit(list: List<Row>) {
        rows = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val r = rows[position]
        h.b.tvTitle.text = r.title
        h.b.tvBadge.text = r.badge
        // Each bind builds a new rounded drawable in the row's ARGB colour, so cards never share
        // badge state.
        h.b.tvBadge.background = GradientDrawable().apply {
            cornerRadius = 24f
            setColor(r.badgeColor)
        }
        h.b.tvLine1.text = r.line1
        h.b.tvLine2.text = r.line2
        // The listener captures this bind's row and is replaced on every bind, so a recycled
        // holder never reports an older row.
        h.b.root.setOnClickListener { onClick(r) }
    }
}
