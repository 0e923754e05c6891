/*
 * Runs the crop screen: it loads an image from the fragment arguments into a CropImageView, lists
 * aspect choices in a horizontal list, and wires the rotate, flip and crop buttons. A tapped
 * aspect goes through parseAspectRatio into setAspectRatio and is stored in SharedHelper, so
 * initLastSavedMode can apply the same aspect the next time the view is created. A crop takes the
 * bitmap and writes it to the cache off the main thread, then passes the file path to
 * CropPreviewFragment through the host activity. Once a crop has succeeded, savedCropImageState is
 * set, and later view creations skip reloading the image from the arguments.
 */
package zennetro.croptrimimage.fragments.new_crop

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.isseiaoki.simplecropview.CropImageView.CropMode
import zennetro.croptrimimage.CropRectangleActivity
import zennetro.croptrimimage.MainActivity
import zennetro.croptrimimage.R
import zennetro.croptrimimage.fragments.crop.AspectModel
import zennetro.croptrimimage.fragments.crop.AspectsAdapter
import zennetro.croptrimimage.fragments.result.CropPreviewFragment
import zennetro.croptrimimage.utilities.CustomAspectDialog
import zennetro.croptrimimage.utilities.LoadingDialog
import zennetro.croptrimimage.utilities.SharedHelper
import zennetro.croptrimimage.utilities.billing.toast
import zennetro.croptrimimage.utilities.log
import zennetro.croptrimimage.utilities.saveToCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewCropFragment : Fragment(R.layout.crop_fragment_view) {

    /**
     * Created in onViewCreated before the crop button gets its listener, so processCrop always
     * finds it set.
     */
    private lateinit var loadingDialog: LoadingDialog

    /**
     * This is a fragment field, so it outlives the view. When it is non-null, onViewCreated does
     * not load the image from the arguments again.
     */
    private var savedCropImageState: Parcelable? = null
    /**
     * Lazy because requireContext only works once the fragment is attached.
     */
    private val aspectAdapter by lazy { AspectsAdapter(requireContext()) }
    private val sharedHelper by lazy { SharedHelper(requireContext()) }

    private var isAspectFixed = true

    /***
     * Last crop aspect from prefs
     */
    private fun initLastSavedMode() {
        // These read the aspect stored by parseAspectRatio or by the custom dialog listener.
        val lastCropMode = sharedHelper.getLastCropMode()
        val lastCropX = sharedHelper.getLastCropRatioX()
        val lastCropY = sharedHelper.getLastCropRatioY()

        // Passes saveIt false so that restoring does not write the same values back. The label is
        // empty because only the mode and the ratios are used.
        parseAspectRatio(
            AspectModel("", lastCropX, lastCropY, lastCropMode), false
        )

        aspectAdapter.setSelectedItem(lastCropMode, lastCropX, lastCropY)
    }

    /***
     * [R.id.button_rotate_right] rotate image by +90
     * [R.id.cropRatioRotate] rotate aspect 3/2 => 2/3
     * [R.id.cropButtonFlipVertical] flip image vertically
     * [R.id.cropButtonFlipHorizontal] flip image horizontally
     * [R.id.button_crop] apply crop changes
     *
     */
    private fun initRotateButtons() {
        // Rotate right
        view?.findViewById<ImageButton>(R.id.button_rotate_right)?.setOnClickListener {
            getView()?.findViewById<CropImageView>(R.id.cropImageView)?.rotateImage(90)
        }

        // Rotate ratio 3/2 => 2/3
        view?.findViewById<ImageButton>(R.id.cropRatioRotate)?.setOnClickListener {
            getView()?.findViewById<CropImageView>(R.id.cropImageView)?.let {
                // Swaps the two sides of the current ratio, so 3:2 becomes 2:3.
                it.setAspectRatio(it.aspectRatio.second, it.aspectRatio.first)
            }
        }

        // Flip vertical
        view?.findViewById<ImageButton>(R.id.cropButtonFlipVertical)?.setOnClickListener {
            getView()?.findViewById<CropImageView>(R.id.cropImageView)?.flipImageVertically()
        }

        // Flip horizontal
        view?.findViewById<ImageButton>(R.id.cropButtonFlipHorizontal)?.setOnClickListener {
            getView()?.findViewById<CropImageView>(R.id.cropImageView)?.flipImageHorizontally()
        }

        // Crop
        view?.findViewById<TextView>(R.id.button_crop)?.setOnClickListener { processCrop() }
    }

    /***
     * Apply the selected aspect to the crop view
     * CUSTOM with ratioX 0 opens the custom aspect dialog
     * Saves the aspect to prefs when [saveIt] is set
     */
    private fun parseAspectRatio(aspectItem: AspectModel, saveIt: Boolean = true) {
        when {
            aspectItem.cropMode == CropMode.CUSTOM -> {
                // A CUSTOM entry with ratioX 0 is the "choose your own" item, and it opens the
                // dialog after the activity's ad step.
                if (aspectItem.ratioX == 0) {
                    (requireActivity() as CropRectangleActivity).showAds { showCustomAspectDialog() }
                    // Nothing is stored until the dialog gives a ratio, so a cancel keeps the last mode.
                    return
                } else {
                    setAspectRatio(aspectItem.ratioX, aspectItem.ratioY, true)
                }
            }
            // SQUARE locks the box to 1:1.
            aspectItem.cropMode == CropMode.SQUARE -> {
                setAspectRatio(1, 1, true)
            }
            aspectItem.cropMode == CropMode.FREE -> {
                log("FREE ASPECT")
                // FREE starts from a 1:1 box but passes isFixed false, so the user can drag the
                // handles to any shape.
                setAspectRatio(1, 1)
            }
            aspectItem.cropMode == CropMode.CIRCLE -> {
                // CIRCLE does not go through setAspectRatio, so the shape stays OVAL instead of
                // being reset to RECTANGLE.
                view?.findViewById<CropImageView>(R.id.cropImageView)?.let {
                    it.cropShape = CropImageView.CropShape.OVAL
                    it.setAspectRatio(1, 1)
                }
            }
            else -> {
                setAspectRatio(aspectItem.ratioX, aspectItem.ratioY, true)
            }
        }
        // Only reached after the ratio was applied; the early return above keeps the dialog entry
        // from being stored.
        if (saveIt) {
            sharedHelper.setLastCropRatio(aspectItem.ratioX, aspectItem.ratioY)
            sharedHelper.setLastCropMode(aspectItem.cropMode)
        }
    }

    /***
     * Process crop current crop image view
     * If crop shape is oval, convert image to oval image
     * Start preview crop as Result Fragment
     */
    private fun processCrop() = lifecycleScope.launch(Dispatchers.Main) {

        // Shown before any work, and hidden on every path below.
        loadingDialog.show()

        // Cropping and the oval conversion run on the Default dispatcher.
        val croppedBitmap = withContext(Dispatchers.Default) {
            val bitmap = getView()?.findViewById<CropImageView>(R.id.cropImageView)?.getCroppedImage()
            // For an oval shape, the rectangular crop is turned into an oval bitmap. For example,
            // a 1:1 circle gives a square bitmap with an oval image inside it.
            return@withContext if (getView()?.findViewById<CropImageView>(R.id.cropImageView)?.cropShape == CropImageView.CropShape.OVAL) {
                bitmap?.let { CropImage.toOvalBitmap(it) }
            } else {
                bitmap
            }
        }

        // The result is null when the view or its image is not available. In that case the user is
        // told, and nothing is saved or opened.
        if (croppedBitmap == null) {
            loadingDialog.hide()
            context?.toast("Failed to crop image")
            return@launch
        }

        // The result is used below as the path string of the cached file. It is null when saving
        // fails.
        val file = withContext(Dispatchers.Default) {
            croppedBitmap.saveToCache(requireContext().cacheDir)
        }

        loadingDialog.hide()

        if (file == null) {
            view?.context?.toast(getString(R.string.error_saving))
        } else {
            // Kept so that onViewCreated will not reload the original image when this fragment's
            // view is created again after the preview.
            savedCropImageState = getView()?.findViewById<CropImageView>(R.id.cropImageView)?.onSaveInstanceState()
            isAspectFixed = getView()?.findViewById<CropImageView>(R.id.cropImageView)?.isFixAspectRatio ?: true

            val resultFragment = CropPreviewFragment()
            val bundle = Bundle()
            bundle.putString("file", file)
            // The key is set only for oval crops, so if it is missing the preview treats the crop
            // as a rectangle.
            if (getView()?.findViewById<CropImageView>(R.id.cropImageView)?.cropShape == CropImageView.CropShape.OVAL) {
                bundle.putBoolean("isCircle", true)
            }
            resultFragment.arguments = bundle

            // Waits until the fragment is resumed before swapping fragments, so a crop that
            // finishes while the screen is in the background only navigates once the user is back.
            whenResumed {
                (requireActivity() as CropRectangleActivity).replaceFragment(resultFragment)
            }
        }
    }

    /***
     * Change image view crop aspect ratio
     */
    private fun setAspectRatio(x: Int, y: Int, isFixed: Boolean = false) {
        view?.findViewById<CropImageView>(R.id.cropImageView)?.let {
            // Every call made through here resets the shape, so choosing any aspect after a circle
            // brings back the rectangular box.
            it.cropShape = CropImageView.CropShape.RECTANGLE
            it.setAspectRatio(x, y)

            // Only the free case changes the fixed flag. When isFixed is true, the flag stays as
            // setAspectRatio left it.
            if (!isFixed) {
                it.setFixedAspectRatio(isFixed)
            }
        }
    }

    /***
     * Custom crop ratio
     */
    private fun showCustomAspectDialog() = CustomAspectDialog(requireContext())
        .setListener { x, y ->
            setAspectRatio(x, y, true)
            // The custom ratio and its mode are stored only once the user has set one.
            sharedHelper.setLastCropRatio(x, y)
            sharedHelper.setLastCropMode(CropMode.CUSTOM)
        }.show()

    /***
     * Set up aspect list
     * Set up rotate buttons
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built for each new view, so it always uses the current context.
        loadingDialog = LoadingDialog(requireContext())

        // The image is loaded from the arguments only on a fresh start, not when the system
        // restores state or when returning from the preview.
        if (savedInstanceState == null && savedCropImageState == null) {
            view.findViewById<CropImageView>(R.id.cropImageView).setImageUriAsync(
                if (requireArguments().getBoolean(MainActivity.EXTERNAL_ARG, false)) {
                    requireArguments().getParcelable<Uri>(MainActivity.IMAGE_ARG)
                } else {
                    Uri.parse(requireArguments().getString(MainActivity.IMAGE_ARG))
                }
            )
        }

        view.findViewById<RecyclerView>(R.id.cropAspectsRV).apply rv@{
            layoutManager = LinearLayoutManager(this@rv.context, LinearLayoutManager.HORIZONTAL, false)
            adapter = aspectAdapter
        }

        // Each tap is applied and stored, because saveIt defaults to true.
        aspectAdapter.onItemClicked = {
            parseAspectRatio(it)
        }
        // The adapter decides whether the ratio-rotate button is visible for the selected item.
        aspectAdapter.aspectRotationVisibility = {
            view.findViewById<ImageButton>(R.id.cropRatioRotate).visibility = it
        }

        initRotateButtons()

        (activity as? CropRectangleActivity)?.requestAds()

        // Runs last, after the adapter and the buttons are set up, so the stored aspect is applied
        // to the view and marked as selected in the list.
        initLastSavedMode()
    }
}
