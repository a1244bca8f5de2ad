/*
 * Shows a list of suggestion strings as rows and passes taps to the inherited event listener. A
 * tap on a row reports its text with the row's position, while a tap on the icon reports the same
 * text with -1, so the listener can tell the two apart. Each item must be a String.
 */
package editor.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvonex.memasik.R
import com.solvonex.memasik.adapter.BaseAdapter

class SuggestionAdapter : BaseAdapter<SuggestionAdapter.SuggestionViewHolder, Any>(ArrayList<Any>(), R.layout.item_library_suggestion) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val itemView = LayoutInflater.from(parent.context).
        inflate(R.layout.item_library_suggestion, parent, false)
        return SuggestionViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever builds SuggestionViewHolder.
        bindSuggestion(holder as SuggestionViewHolder, position)
    }

    fun bindSuggestion(holder: SuggestionViewHolder, position: Int) {
        // A non-String item here throws ClassCastException.
        val text = list.get(position) as String
        holder.text.text = text
        // Both listeners are set again on each bind, so a recycled row reports its current text
        // and position, and nothing happens while event is null.
        holder.icon.setOnClickListener {v -> event?.onItemClick(text,-1)}
        holder.root.setOnClickListener {v -> event?.onItemClick(text,position)}
    }

    class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val text : TextView
        val icon : ImageView
        val root : View

        init {
            text = itemView.findViewById(R.id.tv_text)
            icon = itemView.findViewById(R.id.iv_suggest)
            root = itemView.findViewById(R.id.root)
        }
    }

}
