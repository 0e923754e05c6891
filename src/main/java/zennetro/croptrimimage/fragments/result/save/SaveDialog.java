/*
 * Builds the save dialog from a radio group of formats and a quality seek bar with a label that
 * follows it. The quality row is hidden while PNG is checked. On OK the checked button is read and
 * the Listener gets exactly one call with the type and a quality, and Cancel does nothing.
 */
package zennetro.croptrimimage.fragments.result.save;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import zennetro.croptrimimage.R;

/**
 * Asks for the file format and, for JPG and WEBP, the quality. A circle crop has transparent
 * corners, so JPG is not offered for it. The listener is a constructor argument, so this dialog is
 * not recreated after process death.
 */
public class SaveDialog extends DialogFragment {
    /**
     * Called once per OK press. JPG and WEBP get the seek bar value raised to at least 1, and PNG
     * always gets 100.
     */
    public interface Listener {
        void onSave(SaveType saveType, int qualityFactor);
    }

    private final boolean isCircle;
    private final Listener listener;

    public SaveDialog(boolean isCircle, Listener listener) {
        this.isCircle = isCircle;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflating with the builder's context, not the fragment's, gives the views the dialog
        // theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.SuccessDialog);
        View view = View.inflate(builder.getContext(), R.layout.dialog_save, null);
        RadioGroup typeGroup = view.findViewById(R.id.save_type_group);
        View qualityLayout = view.findViewById(R.id.save_quality_layout);
        TextView qualityLabel = view.findViewById(R.id.save_quality_label);
        SeekBar qualityBar = view.findViewById(R.id.save_quality);

        if (isCircle) {
            view.findViewById(R.id.save_type_jpg).setVisibility(View.GONE);
        }
        // Runs only when the checked button changes, so the starting visibility of the quality row
        // comes from the layout.
        typeGroup.setOnCheckedChangeListener((group, checkedId) ->
                qualityLayout.setVisibility(checkedId == R.id.save_type_png ? View.GONE : View.VISIBLE));
        qualityLabel.setText(getString(R.string.edit_quality, qualityBar.getProgress()));
        qualityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is shown as 1, the same floor the OK handler applies, so the label
                // matches the saved quality.
                qualityLabel.setText(getString(R.string.edit_quality, Math.max(1, progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return builder.setTitle(R.string.edit_save_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Any id other than the JPG and WEBP buttons, including -1 when nothing is
                    // checked, falls through to PNG. For example, JPG with progress 0 saves at
                    // quality 1.
                    int checked = typeGroup.getCheckedRadioButtonId();
                    if (checked == R.id.save_type_jpg) {
                        listener.onSave(SaveType.JPG, Math.max(1, qualityBar.getProgress()));
                    } else if (checked == R.id.save_type_webp) {
                        listener.onSave(SaveType.WEBP, Math.max(1, qualityBar.getProgress()));
                    } else {
                        // PNG is lossless and Bitmap.compress ignores the quality for it, so the
                        // 100 has no effect on the output.
                        listener.onSave(SaveType.PNG, 100);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
