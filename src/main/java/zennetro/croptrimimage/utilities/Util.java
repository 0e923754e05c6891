/*
 * Static helpers for a crop-and-edit image app: timestamped output names and files in the public
 * "Cropped" directory, media-scanner registration of saved files, bitmap downscaling, and an
 * adjustment dialog. The adjustment helpers share an integer code from 1 to 4. getTitleByType
 * picks the label for brightness, contrast, saturation or vignette, configureSeekbar sets the
 * slider range, and changeProgressBasedOnType turns the slider value into one sub-filter. saveEdit
 * writes the edited bitmap through saveBitmapAsPng, then has the target CropPreviewFragment reload
 * the file or shows a toast.
 */
package zennetro.croptrimimage.utilities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.xw.repo.BubbleSeekBar;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.VignetteSubFilter;

import zennetro.croptrimimage.R;
import zennetro.croptrimimage.fragments.result.CropPreviewFragment;
import zennetro.croptrimimage.fragments.result.save.SaveType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {


    final String ADJUST_TYPE_EXTRA = "ADJUST_TYPE_EXTRA";
    final int ADJUST_TYPE_BRIGHTNESS = 1;
    final int ADJUST_TYPE_CONTRAST = 2;

    public static String sharedName = "CropImagePrefs";
    public static String sharedIntentType = "SHARED_INTENT_TYPE";

    public static String AD_BANNER_ID = "ca-app-pub-0000000000000000/0000000000";

    public static boolean pokazivatReklamu = true;


    /**
     * Creates an empty PNG file rather than just a name. createTempFile inserts a random number
     * between prefix and suffix, so two calls in the same second still produce distinct files.
     */
    public static File createImageFile() throws IOException {
        // Create an image file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Cropped_image_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory("Cropped");

        // createTempFile needs the directory to exist, so it is made on first use. If it still
        // cannot be created, the IOException from createTempFile reaches the caller.
        if(!storageDir.exists()){
            storageDir.mkdir();
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Only builds a name and creates nothing. The extension follows saveType, and null or any
     * other value keeps the ".png" default. There is no random part, so two calls in the same
     * second return the same name.
     */
    public static String getTitleForFile(SaveType saveType){

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String type = ".png";

        if (saveType == SaveType.PNG) {
            type = ".png";
        } else if (saveType == SaveType.JPG) {
            type = ".jpg";
        } else if (saveType == SaveType.WEBP) {
            type = ".webp";
        }

        String imageFileName = "Cropped_Image_" + timeStamp + type;
        return imageFileName;
    }

    /**
     * Same steps as createImageFile(), except the suffix follows saveType in the same way as
     * getTitleForFile. The suffix only names the file; the bytes written into it later decide its
     * real format.
     */
    public static File createImageFile(SaveType saveType) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "Cropped_image_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory("Cropped");

        if(!storageDir.exists()){
            storageDir.mkdir();
        }

        String type = ".png";

        if (saveType == SaveType.PNG) {
            type = ".png";
        } else if (saveType == SaveType.JPG) {
            type = ".jpg";
        } else if (saveType == SaveType.WEBP) {
            type = ".webp";
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                type,         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    public static void logMessage(String msg){
        Log.d("CROP IMAGE DEBUG: ", msg);
    }

    public static void galleryAddPic(File imageFile, Context context) {

        // Scanning is asynchronous and indexes the file so gallery apps can list it. Every file is
        // declared as image/png whatever its extension, and the callback only logs the path.
        MediaScannerConnection.scanFile(context,
                new String[] {imageFile.getAbsolutePath()},
                new String[] {"image/png"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("cropmypic", "File " + path + " added");
                    }
                });
    }

    public static void galleryAddPicIntent(File imageFile, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }


    /**
     * Fixes the width at 640 and keeps the aspect ratio, with height = round(640 / (width /
     * height)). For 1920x1080 the ratio is 1.777…, giving height 360. For 1000x1500 the ratio is
     * 0.667, giving 960. The float cast keeps the ratio fractional instead of truncating it.
     */
    public static Bitmap createScaledCopiedBitmap(Bitmap bitmap){
        return Bitmap.createScaledBitmap(bitmap, 640,
                Math.round(640 / ((float)bitmap.getWidth()/bitmap.getHeight())), true);
    }

    /**
     * Codes outside 1 to 4 give an empty title.
     */
    static String getTitleByType(Context context, int type){

        String prefix = "";

        switch (type){
            case 1:
                prefix = context.getString(R.string.brightness);
                break;
            case 2:
                prefix = context.getString(R.string.contrast);
                break;
            case 3:
                prefix = context.getString(R.string.saturation);
                break;
            case 4:
                prefix = context.getString(R.string.vignette);
                break;
            default:
                prefix = "";
        }

        return prefix;
    }


    /**
     * Clears the filter before adding, so each slider move replaces the previous adjustment
     * instead of stacking on it. Brightness and vignette read intProgress, while contrast and
     * saturation read floatProgress, so callers must pass both forms. An unknown type leaves the
     * filter untouched.
     */
    static void changeProgressBasedOnType(int type, Filter myFilter, int intProgress, float floatProgress, Context context){

        switch (type){
            case 1:
                myFilter.clearSubFilters();
                myFilter.addSubFilter(new BrightnessSubFilter(intProgress));
                break;
            case 2:
                myFilter.clearSubFilters();
                 myFilter.addSubFilter(new ContrastSubFilter(floatProgress));
                break;
            case 3:
                myFilter.clearSubFilters();
                myFilter.addSubFilter(new SaturationSubFilter(floatProgress));
                break;
            case 4:
                myFilter.clearSubFilters();
                myFilter.addSubFilter(new VignetteSubFilter(context, intProgress));
                break;
        }
    }


    /**
     * Ranges follow the value each sub-filter receives. Brightness runs from -100 to 100 starting
     * at 0, contrast and saturation are float sliders from 0 to 3 starting at 1, and vignette runs
     * from 0 to 255 starting at 0. An unknown type keeps the current configuration.
     */
    static void configureSeekbar(BubbleSeekBar seekBar, int type){
        switch (type){
            case 1:
                seekBar.getConfigBuilder()
                        .min(-100)
                        .max(100)
                        .progress(0)
                        .build();
                break;
            case 2:
                seekBar.getConfigBuilder()
                        .min(0)
                        .max(3)
                        .progress(1).floatType()
                        .build();
                break;
            case 3:
                seekBar.getConfigBuilder()
                        .min(0)
                        .max(3)
                        .progress(1).floatType()
                        .build();
                break;
            case 4:
                seekBar.getConfigBuilder()
                        .min(0)
                        .max(255)
                        .progress(0)
                        .build();
                break;
        }
    }

    /**
     * Writes bitmap as a PNG to path, replacing what was there. Returns false when writing fails.
     */
    static boolean saveBitmapAsPng(Bitmap bitmap, String path){
        // try-with-resources closes the stream on success, failure or exception. FileOutputStream
        // truncates an existing file first. The quality value 100 is ignored for lossless PNG.
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes an edit over the preview's file and shows it there, or says that the write failed.
     * dialog's target fragment is the CropPreviewFragment that opened it.
     */
    static void saveEdit(Bitmap edited, String file, DialogFragment dialog){
        // The preview reloads only when compress reports success; otherwise the old preview stays
        // and the user sees the error_saving toast. The cast throws ClassCastException if the
        // target fragment is of another type.
        if (saveBitmapAsPng(edited, file)) {
            ((CropPreviewFragment) dialog.getTargetFragment()).updateImage(file);
        } else {
            showToast(dialog.getString(R.string.error_saving), dialog.requireContext());
        }
    }

    public static void showToast(String msg, Context context){
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static AlertDialog createLoadingDialog(Context context){
        // The dialog is built but not shown; the caller must show and dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.LoadingDialogTheme);

        View dialogView = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // A null root means the layout's own root layout parameters are not applied; the
            // dialog sizes the view.
            dialogView = inflater.inflate(R.layout.loading_layout, null, false);
        } else {
            // Fall back to a plain spinner when no inflater is available
            dialogView = new ProgressBar(context);
        }

        builder.setView(dialogView);

        return builder.create();
    }

}
