/*
 * Shows a cropped image from the file path in the arguments and lets the user resize it, adjust
 * its colors, round its corners and save it. Each edit dialog receives the file path and this
 * fragment; updateImage re-decodes a given path into the bitmap that is shown and later saved.
 * Saving runs as a chain. initSave checks write permission on API 28 and below. promptSaveType
 * picks a destination from the stored preference or asks the user. startSaveProcess asks for the
 * format and quality. saveImage writes the file on a single worker thread and then shows a result
 * dialog on the UI thread.
 */
package zennetro.croptrimimage.fragments.result;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import zennetro.croptrimimage.R;
import zennetro.croptrimimage.fragments.result.save.SaveDialog;
import zennetro.croptrimimage.fragments.result.save.SaveImageHelper;
import zennetro.croptrimimage.fragments.result.save.SaveModel;
import zennetro.croptrimimage.utilities.ColorFilterDialog;
import zennetro.croptrimimage.utilities.LoadingDialog;
import zennetro.croptrimimage.utilities.ResizeDialog;
import zennetro.croptrimimage.utilities.RoundCornersDialog;
import zennetro.croptrimimage.utilities.SharedHelper;
import zennetro.croptrimimage.utilities.Util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CropPreviewFragment extends Fragment {
    ImageView imageView;
    ProgressBar progressBar;
    TextView saveButton;
    /**
     * Holds the bitmap that is shown and that a save writes. updateImage replaces it, so a save
     * uses the latest edit.
     */
    Bitmap bitmap = null;
    SharedHelper sharedHelper;
    /**
     * Request code for the write permission; onRequestPermissionsResult compares against it.
     */
    private int permRequestCode = 787;
    /**
     * One worker thread, so saves run one at a time in the order they were started.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Kept in a field so that the choice handlers can dismiss the save-type dialog they belong to.
     * It is null until that dialog is first built.
     */
    AlertDialog alertDialog = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crop_preview_fragment, container, false);
        imageView = view.findViewById(R.id.image_crop_preview);
        progressBar = view.findViewById(R.id.save_progress);
        // decodeFile returns null when the path is empty or the file can't be decoded, and the
        // image view then shows nothing.
        bitmap = BitmapFactory.decodeFile(getArguments().getString("file", ""));
        imageView.setImageBitmap(bitmap);
        saveButton = view.findViewById(R.id.button_save);
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the activity's back handling, which the callback registered in
                // onViewCreated takes over.
                requireActivity().onBackPressed();
            }
        });

        sharedHelper = SharedHelper.getInstance(requireContext());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initSave();

            }
        });
        saveButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // -1 matches neither stored destination, so the next save falls through to the
                // choose-destination dialog.
                sharedHelper.savePreferredSaveDestination(-1);
                Util.showToast(getString(R.string.save_type_cleared),
                        requireContext());
                return true;
            }
        });

        view.findViewById(R.id.button_resize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resize dialog gets the path from the arguments, not a path passed to
                // updateImage.
                ResizeDialog.getInstance(getArguments().getString("file", ""), CropPreviewFragment.this)
                        .show(getFragmentManager(), null);
            }
        });
        view.findViewById(R.id.button_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAndShowAdjustPopUp(v);
            }
        });

        // Circle crops get no round-corners button. INVISIBLE keeps the button's space in the
        // layout.
        if (getArguments().getBoolean("isCircle", false)) {
            view.findViewById(R.id.buttonRoundCorners).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.buttonRoundCorners).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RoundCornersDialog.getInstance(getArguments().getString("file", ""), CropPreviewFragment.this).show(getFragmentManager(), null);
                }
            });
        }

        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback is bound to the view lifecycle, so it is removed with the view. While the
        // view exists, back pops this fragment instead of running the default handling.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 797 with an OK result and a returned URI is handled. The URI is stored
        // and a folder save starts, so a cancelled picker does nothing.
        if (requestCode == 797 && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                SaveImageHelper.saveStorageUri(requireContext(), data.getData());
                startSaveProcess(0);
            }
        }
    }

    void createAndShowAdjustPopUp(View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.inflate(R.menu.adjust_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each menu item opens the same dialog with a different integer: vignette 4,
                // brightness 1, contrast 2, saturation 3. Any other item returns false and is not
                // consumed.
                switch (item.getItemId()) {
                    case R.id.menu_adj_vignette:
                        ColorFilterDialog.getInstance(4, getArguments().getString("file", ""), CropPreviewFragment.this)
                                .show(getFragmentManager(), null);
                        break;
                    case R.id.menu_adj_bright:
                        ColorFilterDialog.getInstance(1, getArguments().getString("file", ""), CropPreviewFragment.this)
                                .show(getFragmentManager(), null);
                        break;
                    case R.id.menu_adj_contr:
                        ColorFilterDialog.getInstance(2, getArguments().getString("file", ""), CropPreviewFragment.this)
                                .show(getFragmentManager(), null);
                        break;
                    case R.id.menu_adj_satur:
                        ColorFilterDialog.getInstance(3, getArguments().getString("file", ""), CropPreviewFragment.this)
                                .show(getFragmentManager(), null);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        popupMenu.show();
    }

    public void updateImage(String path) {
        bitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);
    }

    private void initSave() {
        // Above API 28 no check is made. At API 28 or below without the permission, it is
        // requested, and a grant re-enters this method.
        if (Build.VERSION.SDK_INT > 28 || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            promptSaveType();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permRequestCode);
        }
    }

    // destination 0: chosen storage folder, 1: MediaStore
    private void saveImage(SaveModel saveModel, int destination) {
        // A one-element array lets the worker lambda store the URI that the later UI lambda reads,
        // since captured locals must be effectively final.
        final Uri[] newImageUri = {null};
        LoadingDialog loadingDialog = new LoadingDialog(requireContext());
        // Taken on the main thread: the screen may be left or rotated while the worker saves.
        final Activity activity = requireActivity();
        saveExecutor.execute(() -> {
            // The dialog is shown by posting to the UI thread, because the worker thread can't
            // touch views.
            activity.runOnUiThread(loadingDialog::show);
            // Any other destination leaves the URI null, which ends in the error toast.
            if (destination == 0) {
                newImageUri[0] = SaveImageHelper.saveUsingStorage(activity, saveModel);
            } else if (destination == 1) {
                newImageUri[0] = SaveImageHelper.saveUsingMediaStore(activity, saveModel);
            }

            activity.runOnUiThread(() -> {
                final Uri resultUri = newImageUri[0];
                loadingDialog.hide();
                // If the fragment was detached during the save, only the loading dialog is hidden,
                // because requireActivity and getString would throw.
                if (!isAdded()) {
                    return;
                }
                if (resultUri != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.SuccessDialog);
                    View view = getLayoutInflater().inflate(R.layout.dialog_success, null, false);
                    builder.setView(view);
                    builder.setCancelable(false);
                    final AlertDialog dialog = builder.create();
                    view.findViewById(R.id.dialogDoneOpenInGallery).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(resultUri, "image/*");
                            // Grants read access so the app that opens the image can read the URI.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            dialog.dismiss();
                            startActivity(intent);
                        }
                    });

                    view.findViewById(R.id.dialogDoneCropOther).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    });
                    view.findViewById(R.id.dialogDoneCropMore).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Back runs the registered callback, which pops this fragment and
                            // returns to the crop screen.
                            getActivity().onBackPressed();
                        }
                    });
                    view.findViewById(R.id.dialogDoneClose).setOnClickListener(v -> dialog.dismiss());
                    dialog.show();
                } else {
                    Util.showToast(getString(R.string.error_saving), getActivity());
                }
            });
        });
    }

    private void startSaveProcess(int destination) {
        // The bitmap is read only when the user confirms the dialog, so an edit made before that
        // point is included. The destination comes from the enclosing call.
        SaveDialog dialog = new SaveDialog(requireArguments().getBoolean("isCircle", false), (saveType, qualityFactor) -> {
            SaveModel saveModel = new SaveModel();
            saveModel.setType(saveType);
            saveModel.setQuality(qualityFactor);
            saveModel.setBitmap(bitmap);
            saveImage(saveModel, destination);
        });
        // The child fragment manager ties the dialog to this fragment's lifecycle.
        dialog.show(getChildFragmentManager(), null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A save already handed to the worker still ends; then its thread stops.
        saveExecutor.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. A denial or an empty result does nothing.
        if (requestCode == permRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initSave();
        }
    }

    void promptSaveType() {
        // Stored value 0 means the chosen folder and 1 means MediaStore. Any other value, such as
        // the -1 set by a long press, shows the choice dialog.
        int preferredDestination = sharedHelper.getPreferredSaveDestination();
        // If the folder is preferred and a URI is stored, the save goes straight ahead. If the
        // folder is preferred but no URI is stored, askPermission is called, and the save
        // continues in onActivityResult.
        if (preferredDestination == 0 && SaveImageHelper.getStorageUri(requireContext()) != null) {
            startSaveProcess(0);
        } else if (preferredDestination == 1) {
            startSaveProcess(1);
        } else if (preferredDestination == 0 && SaveImageHelper.getStorageUri(requireContext()) == null) {
            SaveImageHelper.askPermission(this);
        } else {
            Context context = new ContextThemeWrapper(requireContext(), R.style.SuccessDialog);
            View view = View.inflate(context, R.layout.dialog_choose_save_type, null);
            View folderSaveType = view.findViewById(R.id.saveTypeFolder);
            View imageGallery = view.findViewById(R.id.saveTypeImageGallery);
            AppCompatCheckBox saveChoice = view.findViewById(R.id.saveTypeSaveChoice);

            // The folder choice calls askPermission for a folder. If the box is ticked it also
            // stores 0, so later saves skip this dialog.
            folderSaveType.setOnClickListener(v -> {
                SaveImageHelper.askPermission(CropPreviewFragment.this);

                if (saveChoice.isChecked()) {
                    sharedHelper.savePreferredSaveDestination(0);
                }

                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            });

            // The gallery choice stores 1 only when the box is ticked, then starts the MediaStore
            // save right away.
            imageGallery.setOnClickListener(v -> {
                if (saveChoice.isChecked()) {
                    sharedHelper.savePreferredSaveDestination(1);
                }

                startSaveProcess(1);

                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            });

            // The positive button is labelled cancel and has no listener, so it only closes the
            // dialog.
            alertDialog = new AlertDialog.Builder(requireContext(), R.style.SuccessDialog)
                    .setTitle(R.string.save_type_title)
                    .setPositiveButton(R.string.cancel, null)
                    .setView(view)
                    .create();

            alertDialog.show();
        }
    }
}
