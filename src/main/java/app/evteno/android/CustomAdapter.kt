/*
 * Shows each Mac in the list as a one-line text row with its mac field, and removeAt deletes an
 * entry and tells the RecyclerView to animate just that row away. The list is held by reference,
 * so a removal also changes the caller's list.
 */
package app.evteno.android

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A row per device, showing its name. */
class CustomAdapter(private val list: ArrayList<Mac>) :
    RecyclerView.Adapter<CustomAdapter.ViewHolder>() {

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = list[position].mac
    }

    override fun getItemCount() = list.size

    fun removeAt(position: Int) {
        list.removeAt(position)
        // Runs after the list removal so the item count the RecyclerView reads back is already one
        // lower.
        notifyItemRemoved(position)
    }
}
