/*
 * Lets the user choose a crop shape for one image, crop it, and open the result in a preview
 * screen. The image URI comes from the fragment arguments, as a Parcelable or as a string
 * depending on a boolean flag, and is loaded into the crop view. Each pick from the horizontal
 * aspect list updates three things: the crop view, the mode and ratio stored in SharedHelper, and
 * this fragment's own copy of the ratio, which the swap button flips. Cropping writes a PNG into
 * the app cache and replaces this fragment with the preview, passing the file path and whether the
 * circle mode was active.
 */
package zennetro.croptrimimage.fragments.crop;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import zennetro.croptrimimage.CropRectangleActivity;
import zennetro.croptrimimage.MainActivity;
import zennetro.croptrimimage.R;
import zennetro.croptrimimage.fragments.result.CropPreviewFragment;
import zennetro.croptrimimage.utilities.CustomAspectDialog;
import zennetro.croptrimimage.utilities.LoadingDialog;
import zennetro.croptrimimage.utilities.SharedHelper;
import zennetro.croptrimimage.utilities.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropFragment extends Fragment {
    CropImageView cropImageView;
    TextView cropButton;
    AspectsAdapter aspectsAdapter;
    SharedHelper sharedHelper;
    Uri sourceUri;
    ProgressBar progressBar;
    /**
     * Read only when a crop finishes, to tell the preview whether the result is a circle; set from
     * the picked mode or the stored mode.
     */
    boolean isCropModeCircle = false;
    /**
     * The ratio the swap button flips. It starts as 0 by 3 and changes only on the custom-ratio
     * paths and on a swap.
     */
    private int currentRatioX;
    private int currentRatioY = 3;
    /**
     * A failed load only prints the stack trace; the user sees no message and the crop view stays
     * empty.
     */
    LoadCallback loadCallback = new LoadCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
        }
    };

    /**
     * Restores the stored mode into the crop view. For CUSTOM it also restores the stored x and y
     * into the local ratio, so that the swap button flips the saved ratio and not the default.
     */
    private void initLastSavedMode() {
        CropImageView.CropMode cropMode = sharedHelper.getLastCropMode();
        if (cropMode == CropImageView.CropMode.CUSTOM) {
            int x = sharedHelper.getLastCropRatioX();
            int y = sharedHelper.getLastCropRatioY();
            cropImageView.setCustomRatio(x,y);
            setCustomRatio(x,y);
        } else {
            cropImageView.setCropMode(cropMode);
        }
        resetCropMode();

        // The adapter gets the stored ratio for every mode, not only for CUSTOM, so it can mark
        // the matching item.
        aspectsAdapter.setSelectedItem(cropMode, sharedHelper.getLastCropRatioX(), sharedHelper.getLastCropRatioY());
    }

    // The flag follows the stored mode, which is the crop view's mode; rotating keeps it.
    private void resetCropMode() {
        isCropModeCircle = sharedHelper.getLastCropMode() == CropImageView.CropMode.CIRCLE;
    }

    private void setCustomRatio(int x, int y) {
        currentRatioX = x;
        currentRatioY = y;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both objects are made here, before onViewCreated, because the list and initLastSavedMode
        // use them when the view is built.
        sharedHelper = SharedHelper.getInstance(requireContext());
        aspectsAdapter = new AspectsAdapter(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rectangle_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cropImageView = view.findViewById(R.id.cropImageView);
        // getArguments() is used without a null check, so the fragment must be created with
        // arguments. When EXTERNAL_ARG is true, IMAGE_ARG must hold a Uri; otherwise it must hold
        // a string that is parsed into one.
        if (getArguments().getBoolean(MainActivity.EXTERNAL_ARG, false)) {
            sourceUri = getArguments().getParcelable(MainActivity.IMAGE_ARG);
        } else {
            sourceUri = Uri.parse(getArguments().getString(MainActivity.IMAGE_ARG));
        }
        cropImageView.load(sourceUri)
                .execute(loadCallback);
        progressBar = view.findViewById(R.id.crop_progressbar);
        cropButton = view.findViewById(R.id.crop_button);
        // Runs after cropButton is found, because it attaches a listener to it. It ends by
        // restoring the saved mode into the crop view and the adapter.
        initButtons(view);

        RecyclerView recyclerView = view.findViewById(R.id.scrollCenter);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(aspectsAdapter);
        aspectsAdapter.setOnItemClicked(model -> {
            requireActivity().runOnUiThread(() -> {
                CropImageView.CropMode cropMode = model.getCropMode();
                if (cropMode == CropImageView.CropMode.CUSTOM) {
                    // A CUSTOM item with ratio X of 0 has no fixed ratio. An ad is shown first,
                    // and the ratio dialog opens only from the ad's callback.
                    if (model.getRatioX() == 0) {
                        ((CropRectangleActivity) requireActivity()).showAds(() -> {
                            showCustomAspectDialog();
                            return null;
                        });
                        // Nothing is stored until the dialog gives a ratio, so a cancel keeps the last mode.
                        return;
                    } else {
                        // A preset ratio goes to the view, to storage and to the local copy, so a
                        // later swap starts from it.
                        cropImageView.setCustomRatio(model.getRatioX(), model.getRatioY());
                        sharedHelper.setLastCropRatio(model.getRatioX(), model.getRatioY());
                        setCustomRatio(model.getRatioX(), model.getRatioY());
                    }
                } else {
                    cropImageView.setCropMode(cropMode);
                }

                // Reached only on paths that applied a mode. The circle flag and the stored mode
                // always match the last applied pick.
                isCropModeCircle = cropMode == CropImageView.CropMode.CIRCLE;
                sharedHelper.setLastCropMode(cropMode);
            });
            Log.d("cmp", "Crop Mode Set");
            return null;
        });

        ((CropRectangleActivity) requireActivity()).requestAds();
    }

    void initButtons(View view) {
        view.findViewById(R.id.button_rotate_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCropMode();
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });
        view.findViewById(R.id.button_rotate_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCropMode();
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialog dialog = new LoadingDialog(requireContext());
                dialog.show();
                // The crop is taken from the original source URI, so rotations and the frame set
                // on the view decide the area.
                cropImageView.crop(sourceUri)
                        .execute(new CropCallback() {
                            @Override
                            public void onSuccess(Bitmap cropped) {
                                // The file name is the same on every crop, so each crop overwrites
                                // the previous cache file. PNG is lossless, so the quality value
                                // of 100 has no effect.
                                File cacheFile = new File(getContext().getCacheDir() + "/cacheFile.png");
                                try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                                    cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Util.showToast("Unable to save cropped image", getContext());
                                    dialog.hide();
                                    return;
                                }

                                CropPreviewFragment fragment = new CropPreviewFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("file", cacheFile.getAbsolutePath());
                                // The flag is added only when true; the preview reads it with a
                                // default of false.
                                if (isCropModeCircle)
                                    bundle.putBoolean("isCircle", true);
                                fragment.setArguments(bundle);
                                dialog.hide();

                                ((CropRectangleActivity) requireActivity()).replaceFragment(fragment);
                            }

                            @Override
                            public void onError(Throwable e) {
                                dialog.hide();
                                Util.showToast("Unable to crop image", getActivity());
                                e.printStackTrace();
                            }
                        });
            }
        });


        ImageButton aspectRotateButton = view.findViewById(R.id.aspect_rotate_button);
        // Swaps the two values on both the view and the local copy, so 4:3 becomes 3:4, and a
        // second press gives 4:3 again.
        aspectRotateButton.setOnClickListener(v -> {
            cropImageView.setCustomRatio(currentRatioY, currentRatioX);
            setCustomRatio(currentRatioY, currentRatioX);
        });
        // The adapter decides when the swap button is shown, through this callback.
        aspectsAdapter.setAspectRotationVisibility(visibility -> {
            aspectRotateButton.setVisibility(visibility);
            return null;
        });

        // Runs last, after all listeners and the adapter callback are in place.
        initLastSavedMode();
    }

    /**
     * The dialog stores the ratio and the CUSTOM mode only when it returns values. After that,
     * resetCropMode reads CUSTOM and clears the circle flag.
     */
    private void showCustomAspectDialog() {
        new CustomAspectDialog(requireContext())
                .setListener((x, y) -> {
                    cropImageView.setCustomRatio(x, y);
                    sharedHelper.setLastCropRatio(x, y);
                    sharedHelper.setLastCropMode(CropImageView.CropMode.CUSTOM);
                    resetCropMode();
                    setCustomRatio(x, y);
                }).show();
    }
}
