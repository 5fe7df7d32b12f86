/*
 * Shows Msg records as RecyclerView rows with a direction arrow, number, body, time and a colored
 * status, and passes tapped messages to onClick. submit replaces the whole list and rebinds every
 * row.
 */
package com.soldazo.smsgateway.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldazo.smsgateway.Dir
import com.soldazo.smsgateway.Msg
import com.soldazo.smsgateway.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MessageAdapter(
    private var items: List<Msg>,
    val onClick: (Msg) -> Unit
) : RecyclerView.Adapter<MessageAdapter.VH>() {

    /**
     * Looks up the five text views once per inflated row, so rebinding a recycled row does not
     * search the layout again.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvDirIcon: TextView = v.findViewById(R.id.tv_dir_icon)
        val tvNumber:  TextView = v.findViewById(R.id.tv_number)
        val tvBody:    TextView = v.findViewById(R.id.tv_body)
        val tvTime:    TextView = v.findViewById(R.id.tv_time)
        val tvStatus:  TextView = v.findViewById(R.id.tv_status)
    }

    /**
     * Shows only hours, minutes and seconds in the default time zone, so messages from different
     * days can show the same time.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // Any direction other than OUT gets the down arrow.
        holder.tvDirIcon.text = if (item.dir == Dir.OUT) "↑" else "↓"
        holder.tvDirIcon.setTextColor(
            if (item.dir == Dir.OUT) 0xFF1565C0.toInt() else 0xFF1E8E3E.toInt()
        )
        holder.tvNumber.text = item.number
        holder.tvBody.text   = item.body
        holder.tvTime.text   = timeFmt.format(Date(item.ts))

        holder.tvStatus.text = item.status
        holder.tvStatus.setBackgroundColor(statusColor(item.status, item.dir))

        // The listener captures the item bound now, so a recycled row reports its current message.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    fun submit(list: List<Msg>) {
        items = list
        // The list is stored without copying, and every row is redrawn.
        notifyDataSetChanged()
    }

    /**
     * Matching is exact and case-sensitive. For example, "sent" falls to the else branch and shows
     * grey for OUT or blue for IN.
     */
    private fun statusColor(status: String, dir: Dir): Int = when (status) {
        "SENDING"        -> 0xFFF9A825.toInt()
        "SENT"           -> 0xFF1E8E3E.toInt()
        "DELIVERED"      -> 0xFF1E8E3E.toInt()
        "FAILED"         -> 0xFFC62828.toInt()
        "PENDING_REPORT" -> 0xFFF9A825.toInt()
        "RECEIVED", "IN", "REPLY" -> 0xFF1565C0.toInt()
        else -> if (dir == Dir.IN) 0xFF1565C0.toInt() else 0xFF5F6368.toInt()
    }
}
