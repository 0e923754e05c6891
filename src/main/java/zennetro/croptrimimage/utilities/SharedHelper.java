/*
 * Each instance opens the preferences file once. Every getter reads from it directly, with a fixed
 * default when its key was never written, and every setter writes through apply. getInstance
 * builds a new helper on each call, so instances share nothing but the file.
 */
package zennetro.croptrimimage.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.isseiaoki.simplecropview.CropImageView;

/**
 * The app's stored choices in the Util.sharedName preferences: which picker to open, whether to
 * open it on launch, the last crop aspect and the preferred save destination (0 folder, 1
 * gallery, -1 none).
 */
public class SharedHelper {
    private static final String START_FROM_PICK = "START_FROM_PICK";
    private static final String LAST_CROP_MODE = "LAST_CROP_MODE";
    private static final String LAST_CROP_RATIO_X = "LAST_CROP_RATIO_X";
    private static final String LAST_CROP_RATIO_Y = "LAST_CROP_RATIO_Y";
    private static final String SAVE_DESTINATION = "SAVE_DESTINATION";

    private final SharedPreferences preferences;

    public SharedHelper(Context context) {
        preferences = context.getSharedPreferences(Util.sharedName, Context.MODE_PRIVATE);
    }

    public static SharedHelper getInstance(Context context) {
        return new SharedHelper(context);
    }

    /**
     * True opens the gallery (ACTION_PICK), false the file browser (ACTION_GET_CONTENT).
     */
    public boolean isPickIntent() {
        // The key comes from Util rather than this class, and the gallery is the default.
        return preferences.getBoolean(Util.sharedIntentType, true);
    }

    public void setPickIntentDefault(boolean isPick) {
        preferences.edit().putBoolean(Util.sharedIntentType, isPick).apply();
    }

    public boolean isStartFromPick() {
        return preferences.getBoolean(START_FROM_PICK, false);
    }

    public void setStartFromPick(boolean startFromPick) {
        preferences.edit().putBoolean(START_FROM_PICK, startFromPick).apply();
    }

    public CropImageView.CropMode getLastCropMode() {
        // Enum.valueOf needs the stored name to match a CropMode constant exactly or it throws
        // IllegalArgumentException; with nothing stored it yields FREE.
        return CropImageView.CropMode.valueOf(preferences.getString(LAST_CROP_MODE, CropImageView.CropMode.FREE.name()));
    }

    public void setLastCropMode(CropImageView.CropMode cropMode) {
        preferences.edit().putString(LAST_CROP_MODE, cropMode.name()).apply();
    }

    /**
     * Returns 0 when no ratio has been stored.
     */
    public int getLastCropRatioX() {
        return preferences.getInt(LAST_CROP_RATIO_X, 0);
    }

    public int getLastCropRatioY() {
        return preferences.getInt(LAST_CROP_RATIO_Y, 0);
    }

    public void setLastCropRatio(int x, int y) {
        // Both sides go in one edit, so a reader never sees a new x paired with an old y.
        preferences.edit().putInt(LAST_CROP_RATIO_X, x).putInt(LAST_CROP_RATIO_Y, y).apply();
    }

    public int getPreferredSaveDestination() {
        // Returns -1 until a destination has been chosen.
        return preferences.getInt(SAVE_DESTINATION, -1);
    }

    public void savePreferredSaveDestination(int destination) {
        preferences.edit().putInt(SAVE_DESTINATION, destination).apply();
    }
}
