/*
 * onCreateDialog decodes the image path from the arguments and makes a smaller preview copy. Seek
 * bar values are scaled by the preview-to-full width ratio, so the preview shows the corners as
 * they will look on the full image. Each move redraws the preview through roundCorners. OK runs
 * roundCorners on the full bitmap with the raw seek bar value and passes the result to
 * Util.saveEdit.
 */
package zennetro.croptrimimage.utilities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import zennetro.croptrimimage.R;
import zennetro.croptrimimage.fragments.result.CropPreviewFragment;

/**
 * Rounds the image's corners with a radius, in pixels of the full image, chosen on a seek bar and
 * shown live on a preview. OK rewrites the file as a PNG with transparent corners.
 */
public class RoundCornersDialog extends DialogFragment {

    public static RoundCornersDialog getInstance(String file, CropPreviewFragment fragment) {
        RoundCornersDialog dialog = new RoundCornersDialog();
        Bundle args = new Bundle();
        args.putString("file", file);
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String file = requireArguments().getString("file");
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        Bitmap preview = Util.createScaledCopiedBitmap(bitmap);
        // For a 2000-pixel-wide image with a 500-pixel preview this is 0.25, so a radius of 400
        // draws as 100 on the preview.
        float previewScale = (float) preview.getWidth() / bitmap.getWidth();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.SuccessDialog);
        View view = View.inflate(builder.getContext(), R.layout.dialog_round_corners, null);
        ImageView imageView = view.findViewById(R.id.round_corners_preview);
        SeekBar seekBar = view.findViewById(R.id.round_corners_radius);
        imageView.setImageBitmap(preview);
        // Half the shorter side is the largest useful radius. For a 300x200 image the maximum is
        // 100, at which the short edges become full semicircles.
        seekBar.setMax(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                imageView.setImageBitmap(roundCorners(preview, progress * previewScale));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return builder.setTitle(R.string.edit_round_corners_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // A progress of 0 draws a plain rectangle, so OK at 0 saves an unrounded copy.
                    Util.saveEdit(roundCorners(bitmap, seekBar.getProgress()), file, this);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private static Bitmap roundCorners(Bitmap source, float radius) {
        // A new ARGB_8888 bitmap starts fully transparent, so whatever the rounded rectangle does
        // not cover stays transparent.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rectangle matches the source size, so the shader maps it pixel for pixel; CLAMP only
        // decides what lies past the edges.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return result;
    }
}
