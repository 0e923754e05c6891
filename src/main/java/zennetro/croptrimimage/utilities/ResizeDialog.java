/*
 * getInstance stores the image path in the arguments. onCreateDialog decodes it into the bitmap
 * field, fills both fields with its size and links them, so that a positive number typed in one
 * sets the other by the image's ratio. The OK handler is installed in onStart; it reads the same
 * fields, scales the bitmap to the typed size, hands the result to Util.saveEdit and closes the
 * dialog. The shared updating flag keeps the two linked fields from feeding each other.
 */
package zennetro.croptrimimage.utilities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import zennetro.croptrimimage.R;
import zennetro.croptrimimage.fragments.result.CropPreviewFragment;

/**
 * Asks for a new width and height, keeping the image's aspect as either is typed, then rewrites
 * the file at that size. An empty or zero field is refused and the dialog stays open.
 */
public class ResizeDialog extends DialogFragment {
    /**
     * Decoded anew each time the dialog is created and kept for the OK handler set in onStart.
     */
    private Bitmap bitmap;
    private EditText widthInput;
    private EditText heightInput;
    /**
     * Shared by both watchers and true only while one of them writes into the other field.
     */
    private boolean updating = false;

    public static ResizeDialog getInstance(String file, CropPreviewFragment fragment) {
        ResizeDialog dialog = new ResizeDialog();
        Bundle args = new Bundle();
        args.putString("file", file);
        dialog.setArguments(args);
        // A target fragment, unlike a field, is restored when the dialog is recreated.
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        bitmap = BitmapFactory.decodeFile(requireArguments().getString("file"));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.SuccessDialog);
        View view = View.inflate(builder.getContext(), R.layout.dialog_resize, null);
        widthInput = view.findViewById(R.id.resize_width);
        heightInput = view.findViewById(R.id.resize_height);
        // Filled before keepAspect adds the watchers, so the starting size does not trigger a
        // recomputation.
        widthInput.setText(String.valueOf(bitmap.getWidth()));
        heightInput.setText(String.valueOf(bitmap.getHeight()));
        // For a 300x200 image the width watcher uses 200/300, so typing 150 sets the height to
        // 100. The height watcher uses 300/200, so typing 50 sets the width to 75.
        keepAspect(widthInput, heightInput, (float) bitmap.getHeight() / bitmap.getWidth());
        keepAspect(heightInput, widthInput, (float) bitmap.getWidth() / bitmap.getHeight());

        return builder.setTitle(R.string.edit_resize_title)
                .setView(view)
                // Set in onStart, so that a refused value does not close the dialog.
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and the positive button exists only after that, so the
        // listener is set after this call.
        super.onStart();
        ((AlertDialog) requireDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int width = parse(widthInput.getText());
            int height = parse(heightInput.getText());
            // Empty, non-numeric, zero and negative text all land here. The watchers skip such
            // values, so the other field keeps its last number.
            if (width <= 0 || height <= 0) {
                Util.showToast(getString(R.string.edit_size_invalid), requireContext());
                return;
            }
            Util.saveEdit(Bitmap.createScaledBitmap(bitmap, width, height, true), requireArguments().getString("file"), this);
            dismiss();
        });
    }

    private void keepAspect(EditText source, EditText target, float ratio) {
        source.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int value = parse(s);
                // updating stops the target's own watcher from writing back into the source.
                if (updating || value <= 0) {
                    return;
                }
                updating = true;
                // The floor of 1 covers tiny results: for a 1000x10 image, a width of 10 gives
                // round(0.1) = 0, which becomes 1.
                target.setText(String.valueOf(Math.max(1, Math.round(value * ratio))));
                updating = false;
            }
        });
    }

    /**
     * Empty text, non-digits and numbers beyond the int range all throw and become 0, while a
     * leading minus parses to a negative number.
     */
    private static int parse(CharSequence text) {
        try {
            return Integer.parseInt(text.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
