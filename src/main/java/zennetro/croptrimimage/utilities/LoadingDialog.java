package zennetro.croptrimimage.utilities;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The spinner shown while a crop or a save runs; it can be shown again after hide.
 */
public class LoadingDialog {
    private final AlertDialog dialog;

    public LoadingDialog(Context context) {
        dialog = Util.createLoadingDialog(context);
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();
    }

    public void hide() {
        dialog.dismiss();
    }
}
