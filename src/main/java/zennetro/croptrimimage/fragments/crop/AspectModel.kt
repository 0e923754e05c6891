/*
 * Describes one aspect-ratio option for the crop screen and builds the fixed list of options in
 * display order. Only CUSTOM entries with nonzero ratioX and ratioY name a numeric ratio; entries
 * with 0:0 rely on their crop mode alone.
 */
package zennetro.croptrimimage.fragments.crop

import android.content.Context
import com.isseiaoki.simplecropview.CropImageView.CropMode
import zennetro.croptrimimage.R

data class AspectModel(
    val name :  String,
    val ratioX : Int,
    val ratioY : Int,
    val cropMode : CropMode,
    val isCustom : Boolean = false
    ){

    companion object{
        /**
         * The order matters: indexes 0 to 2 are FREE, SQUARE and CIRCLE, and the last index is the
         * open custom entry. The adapter depends on both positions.
         */
        fun generateAspectModels(context: Context): List<AspectModel> {
            val list = ArrayList<AspectModel>()
            list.add(AspectModel(context.getString(R.string.free), 0, 0, CropMode.FREE))
            list.add(AspectModel(context.getString(R.string.square), 0, 0, CropMode.SQUARE))
            list.add(AspectModel(context.getString(R.string.circle), 0, 0, CropMode.CIRCLE))
            list.add(AspectModel("4:3", 4, 3, CropMode.CUSTOM))
            list.add(AspectModel("16:9", 16, 9, CropMode.CUSTOM))
            list.add(AspectModel("16:10", 16, 10, CropMode.CUSTOM))
            list.add(AspectModel("6:5", 6, 5, CropMode.CUSTOM))
            list.add(AspectModel("5:4", 5, 4, CropMode.CUSTOM))
            list.add(AspectModel("5:3", 5, 3, CropMode.CUSTOM))
            list.add(AspectModel("11:8", 11, 8, CropMode.CUSTOM))
            list.add(AspectModel("3:2", 3, 2, CropMode.CUSTOM))
            list.add(AspectModel("14:9", 14, 9, CropMode.CUSTOM))
            list.add(AspectModel("21:9", 21, 9, CropMode.CUSTOM))
            list.add(AspectModel("18:5", 18, 5, CropMode.CUSTOM))
            // This is the CUSTOM entry with 0:0. AspectsAdapter.setSelectedItem falls back to it
            // when no listed ratio matches.
            list.add(AspectModel(context.getString(R.string.custom_aspect), 0, 0, CropMode.CUSTOM))


            return list
        }
    }

}
