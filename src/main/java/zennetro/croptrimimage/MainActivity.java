/*
 * Launcher screen. It opens a system image picker, either a gallery-style ACTION_PICK or a
 * file-browser ACTION_GET_CONTENT, according to a preference kept in SharedHelper, and forwards
 * the chosen URI as a string to CropRectangleActivity. onCreate initialises mobile ads, and it
 * hides the remove-ads entry once ads are disabled or opens the purchase dialog on tap. It also
 * binds three checkboxes to SharedHelper: whether to open the picker on launch, and which picker
 * to use. The picker opens from a tap on the main layout, from a granted permission result, or
 * automatically when that preference is set.
 */
package zennetro.croptrimimage;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.facebook.ads.ub30ub3eub27ub47ub15ub43ub37ub4dub23;
import com.google.android.gms.ads.MobileAds;
import com.tjeannin.apprate.AppRate;

import zennetro.croptrimimage.utilities.SharedHelper;
import zennetro.croptrimimage.utilities.Util;
import zennetro.croptrimimage.utilities.billing.BillingHelper;
import zennetro.croptrimimage.utilities.billing.BillingPrefs;

public class MainActivity extends AppCompatActivity {
    /**
     * Static keys shared with CropRectangleActivity for intent extras and crop fragment arguments.
     */
    public static String IMAGE_ARG = "imageUri";
    public static String EXTERNAL_ARG = "isExternal";

    SharedHelper sharedHelper;
    CheckBox startFromImagePick;

    void dispatchPickIntent() {
        Intent pickImageIntent;
        // The stored preference chooses between gallery picking and document browsing; both are
        // limited to image MIME types below.
        if (sharedHelper.isPickIntent()) {
            pickImageIntent = new Intent(Intent.ACTION_PICK);
        } else {
            pickImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        }

        pickImageIntent.setType("image/*");
        pickImageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        PackageManager pm = getPackageManager();
        // A null result means no installed app handles the intent; starting it anyway would throw
        // ActivityNotFoundException.
        ResolveInfo resolveInfo = pm.resolveActivity(pickImageIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            Toast.makeText(this, R.string.error_not_found_activity, Toast.LENGTH_SHORT).show();
        } else {
            // This request code must match the check in onActivityResult.
            startActivityForResult(pickImageIntent, 333);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored silently; an OK result with another request code or no
        // image URI shows the error toast.
        if (resultCode == RESULT_OK) {
            if (requestCode == 333 && data != null && data.getData() != null) {
                Uri selectedImage = data.getData();
                Intent intent = new Intent(MainActivity.this, CropRectangleActivity.class);
                intent.putExtra("rectangle", true);
                intent.putExtra(IMAGE_ARG, selectedImage.toString());
                // The new activity gets no action, so its crop fragment reads the URI string from
                // IMAGE_ARG.
                startActivity(intent);
            } else {
                Util.showToast("Something went wrong O_O", this);
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ub30ub3eub27ub47ub15ub43ub37ub4dub23.Mod(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Initialises the ads SDK before CropRectangleActivity loads any interstitial, and mutes
        // ad audio for the app.
        MobileAds.initialize(this);
        MobileAds.setAppMuted(true);


        sharedHelper = SharedHelper.getInstance(this);


        LinearLayout removeAdsButton = findViewById(R.id.removeAdsContainer);
        if (BillingPrefs.Companion.isAdsDisabled(this)) {
            removeAdsButton.setVisibility(View.GONE);
        } else {
            removeAdsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback hides the button whenever the dialog reports back, whatever
                    // result holds; returning null satisfies the Unit-returning function type.
                    BillingHelper.Companion.showRemoveAdsDialog(MainActivity.this, result -> {
                        removeAdsButton.setVisibility(View.GONE);
                        return null;
                    });
                }
            });
        }


        startFromImagePick = findViewById(R.id.checkbox_startFromPick);

        // The stored state is applied before the listener is attached, so restoring it does not
        // write it back.
        startFromImagePick.setChecked(sharedHelper.isStartFromPick());

        startFromImagePick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedHelper.setStartFromPick(isChecked);
            }
        });

        findViewById(R.id.main_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchPickIntent();
            }
        });


        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // This check is not guarded by savedInstanceState, so the picker also reopens when the
        // activity is recreated.
        if (sharedHelper.isStartFromPick()) {
            dispatchPickIntent();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Rate the app").setMessage(R.string.dialogMessage).setPositiveButton(R.string.yes, null).setNeutralButton(R.string.later, null).setNegativeButton(R.string.no, null);

        // The rating prompt uses the custom dialog and may appear from the second launch onward.
        new AppRate(this).setCustomDialog(builder).setMinLaunchesUntilPrompt(2).init();

        final CheckBox startFromGallery = findViewById(R.id.checkboxGallery);
        final CheckBox startFromExplorer = findViewById(R.id.checkboxExplorer);

        // The two boxes mirror the one boolean isPickIntent, so exactly one starts checked.
        if (sharedHelper.isPickIntent()) {
            startFromGallery.setChecked(true);
            startFromExplorer.setChecked(false);
        } else {
            startFromExplorer.setChecked(true);
            startFromGallery.setChecked(false);
        }

        startFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so isChecked is its new state. The other
                // box takes the opposite state, keeping exactly one checked, and the preference
                // follows; unchecking gallery selects the file browser.
                if (startFromGallery.isChecked()) {
                    Log.d(getClass().getSimpleName(), "gallery false");
                    startFromExplorer.setChecked(false);
                    sharedHelper.setPickIntentDefault(true);
                } else {
                    Log.d(getClass().getSimpleName(), "gallery true");
                    startFromExplorer.setChecked(true);
                    sharedHelper.setPickIntentDefault(false);
                }
            }
        });

        startFromExplorer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the mirror of the gallery handler: checked here means a false
                // preference, and unchecking here switches the choice back to gallery.
                if (startFromExplorer.isChecked()) {
                    Log.d(getClass().getSimpleName(), "explorer false");
                    startFromGallery.setChecked(false);
                    sharedHelper.setPickIntentDefault(false);
                } else {
                    Log.d(getClass().getSimpleName(), "explorer true");
                    startFromGallery.setChecked(true);
                    sharedHelper.setPickIntentDefault(true);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; an empty array counts as denied and shows the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            dispatchPickIntent();
        } else {
            Util.showToast("App needs that permission to read cropped image T_T", this);
        }
    }
}
