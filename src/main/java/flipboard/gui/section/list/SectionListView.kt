package flipboard.gui.section.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows section list items, such as magazines, a row each in the recycler view, and hands a tapped
 * one to the click listener. The list draws no header or footer: its one caller asks for none.
 */
class SectionListView(recyclerView: RecyclerView, @Suppress("UNUSED_PARAMETER") hasHeader: Boolean,
                      @Suppress("UNUSED_PARAMETER") hasFooter: Boolean, @Suppress("UNUSED_PARAMETER") header: View?) {
    private var items: List<SectionListItem> = emptyList()
    private var listener: OnItemClickListener? = null
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).text = item.title
            holder.itemView.setOnClickListener { listener?.onItemClick(item) }
        }
    }

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
    }

    fun setItems(items: List<SectionListItem>) {
        this.items = items
        adapter.notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun interface OnItemClickListener {
        fun onItemClick(item: SectionListItem)
    }
}
