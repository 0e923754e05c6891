package zennetro.croptrimimage.utilities;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import zennetro.croptrimimage.R;

/**
 * Asks for a custom crop ratio as two whole numbers; an empty or zero field is refused and the
 * dialog stays open.
 */
public class CustomAspectDialog {

    public interface OnAspectSetListener {
        void onAspectSet(int x, int y);
    }

    private final Context context;
    private OnAspectSetListener listener;

    public CustomAspectDialog(Context context) {
        this.context = context;
    }

    public CustomAspectDialog setListener(OnAspectSetListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        View view = View.inflate(context, R.layout.dialog_custom_aspect, null);
        EditText ratioX = view.findViewById(R.id.customAspectX);
        EditText ratioY = view.findViewById(R.id.customAspectY);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.SuccessDialog)
                .setTitle(R.string.custom_aspect)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Set after show, so that a refused input keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int x = parsePositive(ratioX.getText().toString());
            int y = parsePositive(ratioY.getText().toString());
            if (x == 0 || y == 0) {
                Util.showToast(context.getString(R.string.custom_aspect_invalid), context);
                return;
            }
            if (listener != null) {
                listener.onAspectSet(x, y);
            }
            dialog.dismiss();
        });
    }

    /**
     * The whole number in the text, or 0 when it is empty or not a number.
     */
    static int parsePositive(String text) {
        try {
            return Math.max(Integer.parseInt(text.trim()), 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
