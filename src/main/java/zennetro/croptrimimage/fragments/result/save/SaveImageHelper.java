/*
 * Saves an edited bitmap and returns where it went. The folder route takes a persisted grant on a
 * picked document tree, keeps its Uri in the Util.sharedName preferences, and later creates a
 * document inside it. The media route inserts into MediaStore on API 29 and up, or below that
 * writes a file and passes it to Util.galleryAddPic. Both routes hand the opened stream to
 * compress, which picks the format from the SaveModel's type, writes the bitmap and closes the
 * stream.
 */
package zennetro.croptrimimage.fragments.result.save;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import zennetro.croptrimimage.utilities.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a SaveModel either into the folder the user picked (a document tree kept in the prefs) or
 * into the device's pictures. Both save methods return the new file's Uri, or null on failure.
 */
public class SaveImageHelper {
    /**
     * Lives in the same preferences file as SharedHelper's keys, so the name must not clash with
     * theirs.
     */
    private static final String STORAGE_URI_KEY = "SAVE_STORAGE_URI";

    public static void askPermission(Fragment fragment) {
        // The result arrives in CropPreviewFragment.onActivityResult, which checks this code.
        fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 797);
    }

    public static void saveStorageUri(Context context, Uri uri) {
        try {
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            // Without a persisted grant the folder still works until the app is restarted.
            e.printStackTrace();
        }
        // Stored even when the grant was refused, so getStorageUri returns the folder in either
        // case.
        context.getSharedPreferences(Util.sharedName, Context.MODE_PRIVATE).edit()
                .putString(STORAGE_URI_KEY, uri.toString()).apply();
    }

    public static Uri getStorageUri(Context context) {
        String uri = context.getSharedPreferences(Util.sharedName, Context.MODE_PRIVATE)
                .getString(STORAGE_URI_KEY, null);
        // Null until a folder has been picked once.
        return uri == null ? null : Uri.parse(uri);
    }

    public static Uri saveUsingStorage(Context context, SaveModel saveModel) {
        try {
            // A null from createFile fails at file.getUri(), and like any other exception here it
            // ends in a null result.
            DocumentFile file = DocumentFile.fromTreeUri(context, getStorageUri(context))
                    .createFile(getMimeType(saveModel.getType()), Util.getTitleForFile(saveModel.getType()));
            compress(saveModel, context.getContentResolver().openOutputStream(file.getUri()));
            return file.getUri();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Uri saveUsingMediaStore(Context context, SaveModel saveModel) {
        try {
            // On API 29 and up the image goes under Pictures/Cropped through MediaStore and a
            // content Uri is returned. Below that, Util creates the file, Util.galleryAddPic
            // receives it, and a file Uri is returned.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, Util.getTitleForFile(saveModel.getType()));
                values.put(MediaStore.Images.Media.MIME_TYPE, getMimeType(saveModel.getType()));
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Cropped");
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                compress(saveModel, resolver.openOutputStream(uri));
                return uri;
            } else {
                File file = Util.createImageFile(saveModel.getType());
                compress(saveModel, new FileOutputStream(file));
                Util.galleryAddPic(file, context);
                return Uri.fromFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void compress(SaveModel saveModel, OutputStream out) throws IOException {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if (saveModel.getType() == SaveType.JPG) {
            format = Bitmap.CompressFormat.JPEG;
        } else if (saveModel.getType() == SaveType.WEBP) {
            format = Bitmap.CompressFormat.WEBP;
        }
        // The try-with-resources closes the stream whether compress succeeds, returns false or
        // throws. A false becomes an IOException, so both save methods return null.
        try (OutputStream stream = out) {
            if (!saveModel.getBitmap().compress(format, saveModel.getQuality(), stream)) {
                throw new IOException("Unable to compress the image");
            }
        }
    }

    /**
     * Uses the same type mapping as compress, with PNG for anything else, so the declared type
     * matches the bytes written.
     */
    private static String getMimeType(SaveType saveType) {
        if (saveType == SaveType.JPG) {
            return "image/jpeg";
        } else if (saveType == SaveType.WEBP) {
            return "image/webp";
        }
        return "image/png";
    }
}
