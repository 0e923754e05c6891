/*
 * Shows the aspect options from AspectModel in a RecyclerView and tracks which one is checked.
 * Setting selectedItem redraws the old and new rows and reports whether rotation controls should
 * show. A row tap sets selectedItem right away. onItemClicked then fires on the main thread after
 * a short pause. setSelectedItem maps an existing crop mode and ratio back to a row index.
 */
package zennetro.croptrimimage.fragments.crop

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.isseiaoki.simplecropview.CropImageView.CropMode
import zennetro.croptrimimage.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AspectsAdapter(context: Context) : RecyclerView.Adapter<AspectsAdapter.ViewHolder>() {

    var data : List<AspectModel> = AspectModel.generateAspectModels(context)

    var onItemClicked : ((AspectModel) -> Unit)? = null

    var aspectRotationVisibility : ((Int) -> Unit)? = null

    /**
     * Both the previous and new rows are notified so the old row unchecks and the new row checks.
     */
    var selectedItem : Int = 0
        set(value) {
            val previousItem = field
            field = value
            notifyItemChanged(previousItem)
            notifyItemChanged(field)
            // Indexes above 2 are the ratio entries, so only those show rotation controls. FREE,
            // SQUARE and CIRCLE hide them.
            aspectRotationVisibility?.invoke(if(field > 2 ) View.VISIBLE else View.INVISIBLE)
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.aspect_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Example: CUSTOM with 16 and 9 matches index 4. CUSTOM with 7 and 3 matches nothing and
     * selects data.size-1, which is 14, the open custom entry. x and y are ignored for the other
     * modes.
     */
    fun setSelectedItem(cropMode: CropMode, x : Int , y : Int){
        selectedItem = when (cropMode) {
            CropMode.FREE -> {
                data.indexOfFirst { it.cropMode == CropMode.FREE }
            }
            CropMode.SQUARE -> {
                data.indexOfFirst { it.cropMode == CropMode.SQUARE }
            }
            CropMode.CIRCLE -> {
                data.indexOfFirst { it.cropMode == CropMode.CIRCLE }
            }
            else -> {
                val loc = data.indexOfFirst { it.cropMode == CropMode.CUSTOM && it.ratioX == x && it.ratioY == y }
                if (loc != -1) loc else data.size-1
            }
        }
    }


    /**
     * Inner, so bind can read the adapter's data and selectedItem and write to selectedItem.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view){

        private val textView : CheckedTextView = view.findViewById(R.id.aspectItemText)

        fun bind(position: Int){
            val model  = data[position]

            textView.text = model.name

            // Each rebind recomputes the check state from selectedItem, so recycled views never
            // keep a stale check.
            textView.isChecked = selectedItem == position

            // The listener captures the position from bind time. The callback reads data[position]
            // only after the 200 ms sleep, on the main dispatcher.
            itemView.setOnClickListener{
                selectedItem = position
                // Short delay, then report the click on the main thread
                Thread {
                    Thread.sleep(200)
                    MainScope().launch(Dispatchers.Main){
                        onItemClicked?.invoke(data[position])
                    }

                }.start()

            }

        }

    }

}
