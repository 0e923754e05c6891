/*
 * getInstance keeps the adjustment type and image path in the arguments and sets the preview
 * fragment as target. onCreateDialog decodes the file, makes a smaller copy for the preview and
 * creates one Filter that the seek bar and the OK button share. Each seek bar move lets Util
 * update that filter for the type and redraws the preview. OK runs the same filter on the decoded
 * full bitmap and hands the result to Util.saveEdit.
 */
package zennetro.croptrimimage.utilities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.xw.repo.BubbleSeekBar;
import com.zomato.photofilters.imageprocessors.Filter;

import zennetro.croptrimimage.R;
import zennetro.croptrimimage.fragments.result.CropPreviewFragment;

/**
 * One adjustment (type 1 brightness, 2 contrast, 3 saturation, 4 vignette) set on a seek bar and
 * shown on a scaled preview. OK applies the same filter to the full image and rewrites the file.
 */
public class ColorFilterDialog extends DialogFragment {

    public static ColorFilterDialog getInstance(int type, String file, CropPreviewFragment fragment) {
        ColorFilterDialog dialog = new ColorFilterDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("file", file);
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        int type = requireArguments().getInt("type");
        String file = requireArguments().getString("file");
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        Bitmap preview = Util.createScaledCopiedBitmap(bitmap);
        // Holds the latest seek bar settings and nothing resets it, so OK applies whatever was set
        // last. With no move at all, OK applies a Filter with nothing added.
        Filter filter = new Filter();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.SuccessDialog);
        View view = View.inflate(builder.getContext(), R.layout.dialog_color_filter, null);
        ImageView imageView = view.findViewById(R.id.color_filter_preview);
        BubbleSeekBar seekBar = view.findViewById(R.id.color_filter_seekbar);
        imageView.setImageBitmap(preview);
        // Util sets the seek bar's range for the type before the listener is attached.
        Util.configureSeekbar(seekBar, type);
        seekBar.setOnProgressChangedListener((bubbleSeekBar, progress, progressFloat, fromUser) -> {
            Util.changeProgressBasedOnType(type, filter, progress, progressFloat, requireContext());
            // Filtering the scaled preview rather than the full bitmap keeps each move cheap; the
            // full image is filtered only once, on OK.
            imageView.setImageBitmap(filter.processFilter(preview));
        });

        return builder.setTitle(Util.getTitleByType(requireContext(), type))
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Util.saveEdit(filter.processFilter(bitmap), file, this);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
