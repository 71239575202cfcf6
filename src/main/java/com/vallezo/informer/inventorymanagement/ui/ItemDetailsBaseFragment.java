/*
 * Shows an inventory item's details (description, rotating status, commodity, optional long
 * description and picture) and lets the user replace or remove the picture, leaving the item data,
 * printing, completion and focus handling to subclasses through abstract hooks. When both
 * transition names arrive in the arguments, the detail layouts start hidden and fade in from the
 * shared-element enter-transition listener registered in onAttach, which then calls setEntryFocus.
 * A new picture flows from takePhoto or selectImage through onActivityResult, which downscales and
 * crops it, sends it as a Base64 ChangeImageCommand via updateImage and keeps it in tmpBitmap so
 * setItemView keeps showing it. The enlarged-image and long-description views are overlays added
 * under the OVERLAY_FRAGMENT tag and back stack, and the camera and print actions pop any such
 * overlay first. photoFilePath must survive from launching the camera until its result arrives, so
 * it is kept in saved state.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.commands.ChangeImageCommand;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.BitmapUtility;
import com.vallezo.informer.inventorymanagement.utility.CommandExecTask;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.ImgMgr;
import com.vallezo.informer.inventorymanagement.utility.TransitionListenerAdapter;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Also the listener for the camera-options popup, so the take, select and remove choices from
 * showCameraOptionsPopup arrive in onMenuItemClick.
 */
public abstract class ItemDetailsBaseFragment extends AbstractCameraScanningFragment implements PopupMenu.OnMenuItemClickListener {

    /**
     * Argument keys for shared-element transition names; both must be non-empty, on Lollipop or
     * later, for onCreateView to set them up.
     */
    public static final String IMAGE_TRANS_NAME = "IMAGE_TRANS_NAME";
    public static final String TEXT_TRANS_NAME = "TEXT_TRANS_NAME";

    /**
     * Used both as the fragment tag and as the back stack entry name, so the menu actions can find
     * an open overlay and pop it with a back press.
     */
    public static final String OVERLAY_FRAGMENT = "OVERLAY_FRAGMENT";

    /**
     * Passed to the activity's requestPermissions, so the permission result reaches the activity's
     * callback rather than this fragment.
     */
    public static final int REQUEST_PERMISSION_CAMERA = 1;
    public static final int REQUEST_PERMISSION_STORAGE = 2;

    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery selection.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 21;
    private static final int REQUEST_IMAGE_SELECT = 22;
    /**
     * Bundle key under which photoFilePath is saved and restored.
     */
    private static final String PHOTOPATH = "PhotoPath";

    private LinearLayout mainDetailsLayout;
    private LinearLayout customDetailsLayout;
    private TextView description;
    private TextView commodity;
    private TextView rotating;
    private ImageView image;
    private ImageView viewLongDescriptionButton;

    /**
     * Flat copy of only the fields setItemView displays, built from either a Balance or a
     * confirmed item so both sources share one display path.
     */
    public static class ItemDetails {

        public ItemDetails(Balance balance) {
            this.recordId = balance.item.getRecordId();
            // A null library id becomes -1, the value setItemView checks to show the placeholder
            // drawable instead of loading an image.
            this.imgLibId = (balance.item.imglibid == null ? -1 : balance.item.imglibid);
            this.itemNum = balance.itemNum;
            this.description = balance.itemDescription;
            this.longDescription = balance.item.longDescription;
            this.rotating = balance.item.rotating;
            this.commodity = balance.item.commodity;
            this.commodityGroup = balance.item.commodityGroup;
        }

        /**
         * longDescription is not set here, so it stays null and setItemView hides the
         * long-description button for confirmed items.
         */
        public ItemDetails(ConfirmedItemContainer.ConfirmedItem confirmedItem) {
            this.recordId = confirmedItem.itemId;
            this.imgLibId = confirmedItem.imgLibId;
            this.itemNum = confirmedItem.itemNum;
            this.description = confirmedItem.description;
            this.rotating = confirmedItem.rotating;
            this.commodity = confirmedItem.commodity;
            this.commodityGroup = confirmedItem.commodityGroup;
        }

        long recordId;
        long imgLibId;
        String itemNum;
        String description;
        String longDescription;
        boolean rotating;
        String commodity;
        String commodityGroup;

    }

    public interface DetailsListener {
        public void onDetailsComplete();
    }

    /**
     * Absolute path the camera was told to write to; set in takePhoto, read and cleared in
     * onActivityResult, and saved in onSaveInstanceState because the fragment can be recreated
     * while the camera activity is in front.
     */
    private String photoFilePath = null;
    /**
     * True while a real picture is shown (captured, selected or loaded by library id); it decides
     * whether tapping the image enlarges it or starts the camera, and which popup menu is
     * inflated.
     */
    private boolean setRemovePictureOptionVisible = false;
    /**
     * Last captured or selected bitmap; setItemView prefers it over loading by imgLibId, so the
     * new picture stays on screen even if the item still carries its old library id.
     */
    private Bitmap tmpBitmap;
    private Fragment overlayFragment;

    public ItemDetailsBaseFragment() {
        // Camera scanning is switched off in the constructor, so it applies before any lifecycle
        // callback of the base class runs.
        super();
        // We don't need the camera for this fragment
        enableCameraScanning(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the pending camera output path so a result arriving after recreation can still
        // find the file.
        if (savedInstanceState != null && savedInstanceState.containsKey(PHOTOPATH)) {
            photoFilePath = savedInstanceState.getString(PHOTOPATH);
        }

        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_itemdetails, container, false);

        // Gather references to view widgets
        mainDetailsLayout = (LinearLayout)v.findViewById(R.id.itemdetails_layout);
        customDetailsLayout = (LinearLayout)v.findViewById(R.id.itemdetails_specialization);
        description = (TextView)v.findViewById(R.id.itemdetails_description);
        commodity = (TextView)v.findViewById(R.id.itemdetails_class);
        rotating = (TextView)v.findViewById(R.id.itemdetails_rotating);
        image = (ImageView)v.findViewById(R.id.itemdetails_image);
        viewLongDescriptionButton = (ImageView)v.findViewById(R.id.itemdetails_show_long_description);

        // Transition setup happens only on a fresh creation; on restore the layouts keep their
        // layout-defined visibility.
        if (savedInstanceState == null) {

            Bundle args = getArguments();
            String imgTransName = "";
            String textTransName = "";
            if (args != null) {
                imgTransName = args.getString(IMAGE_TRANS_NAME);
                textTransName = args.getString(TEXT_TRANS_NAME);
            }

            // Perform view transitions
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                    !TextUtils.isEmpty(imgTransName) && !TextUtils.isEmpty(textTransName)) {

                // Hidden until the shared element finishes moving; the listener added in onAttach
                // makes them visible again at onTransitionEnd.
                mainDetailsLayout.setVisibility(View.INVISIBLE);
                customDetailsLayout.setVisibility(View.INVISIBLE);

                // These names must match the ones on the source views for the framework to pair
                // the shared elements.
                ViewCompat.setTransitionName(image, imgTransName);
                ViewCompat.setTransitionName(description, textTransName);

            }
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Either retake the picture, or view the enlarged image
                if (setRemovePictureOptionVisible) {

                    clearFocus();

                    ItemDetailExpandedImageFragment overlayFrag = new ItemDetailExpandedImageFragment();

                    Bundle args = new Bundle();

                    // Assumes the shown drawable is a BitmapDrawable; the bitmap is PNG-encoded
                    // (lossless, so the quality of 100 has no effect) and handed to the overlay as
                    // bytes in its arguments.
                    Bitmap bitmap = ((BitmapDrawable)image.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    args.putByteArray("IMAGE_BYTE_ARRAY", byteArray);

                    overlayFrag.setArguments(args);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        overlayFrag.setEnterTransition(new Fade().setDuration(200));
                        overlayFrag.setExitTransition(new Fade().setDuration(200));
                    }

                    // Added rather than replaced so the details stay underneath, and put on the
                    // back stack so a back press removes the overlay.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.itemdetails_overlay_container, overlayFrag, OVERLAY_FRAGMENT)
                            .addToBackStack(OVERLAY_FRAGMENT)
                            .commit();

                } else {
                    takePhoto();
                }
            }
        });

        // When the subclass has no item yet, the widgets keep their layout defaults and the image
        // click still starts the camera.
        if(getItem() != null) {
            setItemView(getItem());
        }


        return v;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items contributed elsewhere so only this fragment's menu is shown.
        menu.clear();

        // Inflate the common menu
        inflater.inflate(R.menu.menu_itemdetails, menu);

        // Subclasses decide whether the done action is offered; hiding it keeps complete() from
        // being reached through the menu.
        if (!showCompletionOption()) {
            menu.findItem(R.id.action_item_done).setVisible(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Hides printing when the application config disallows it; the null check covers menus
        // that lack the print item.
        if (!((IIMApplication)getActivity().getApplicationContext()).getApplicationConfig().allowPrinting() && menu.findItem(R.id.action_print) != null) {
            menu.findItem(R.id.action_print).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            case R.id.action_item_done:
                complete();
                return true;

            case R.id.action_camera:
                // An open overlay is popped first, then the popup is anchored to the action bar's
                // camera view.
                overlayFragment = getActivity().getSupportFragmentManager().findFragmentByTag(OVERLAY_FRAGMENT);
                if (overlayFragment != null) {
                    // back out of any overlay that might be displayed
                    getActivity().onBackPressed();
                }

                showCameraOptionsPopup(getActivity().findViewById(R.id.action_camera));
                return true;

            case R.id.action_print:
                overlayFragment = getActivity().getSupportFragmentManager().findFragmentByTag(OVERLAY_FRAGMENT);
                if (overlayFragment != null) {
                    // back out of any overlay that might be displayed
                    getActivity().onBackPressed();
                }

                // The dialog has up to three buttons: the item label only for non-rotating items,
                // the bin label always, and cancel; both label buttons pass the matching template
                // from the application's label config to print.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle(R.string.label_type);

                if (getItem() != null && !getItem().rotating) {
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.item),
                            (dialog, which) -> print(((IIMApplication) getActivity().getApplication()).getZebraConfig().getItemLabel()));
                }

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.bin),
                    (dialog, which) -> print(((IIMApplication) getActivity().getApplication()).getZebraConfig().getBinLabel()));

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.cancel),
                        (dialog, which) -> alertDialog.dismiss());
                alertDialog.show();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save the current photo if set
        if (!TextUtils.isEmpty(photoFilePath)) {
            outState.putString(PHOTOPATH, photoFilePath);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Fills the widgets from newView; callers may call it again with new details, and the image
     * branch below still favours a freshly taken bitmap.
     */
    protected void setItemView(ItemDetails newView) {

        description.setText(newView.description);
        rotating.setText(newView.rotating ? R.string.rotating : R.string.nonrotating);

        // With group "A" and commodity "B", both go through the commodities_format string; with
        // group "A" only, "A" is shown as is; without a group the line is hidden even when a
        // commodity is set.
        if (!TextUtils.isEmpty(newView.commodityGroup)) {
            if (!TextUtils.isEmpty(newView.commodity)) {
                commodity.setText(getString(R.string.commodities_format, newView.commodityGroup, newView.commodity));
            } else {
                commodity.setText(newView.commodityGroup);
            }
            commodity.setVisibility(View.VISIBLE);
        } else {
            commodity.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(newView.longDescription)) {
            viewLongDescriptionButton.setVisibility(View.GONE);
        } else {
            viewLongDescriptionButton.setVisibility(View.VISIBLE);

            // The listener captures newView, so the overlay shows the long description from the
            // latest call, replacing any earlier listener.
            viewLongDescriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    clearFocus();

                    ItemDetailLongDescriptionFragment overlayFrag = new ItemDetailLongDescriptionFragment();
                    Bundle args = new Bundle();
                    args.putString("LONG_DESCRIPTION", newView.longDescription);
                    overlayFrag.setArguments(args);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        overlayFrag.setEnterTransition(new Fade().setDuration(200));
                        overlayFrag.setExitTransition(new Fade().setDuration(200));
                    }
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.itemdetails_overlay_container, overlayFrag, OVERLAY_FRAGMENT)
                            .addToBackStack(OVERLAY_FRAGMENT)
                            .commit();
                }
            });
        }

        // Set Image view
        if (tmpBitmap != null) {
            // Cancels any pending Picasso load into this view so a late result cannot overwrite
            // the freshly taken bitmap or the placeholder.
            Picasso.with(getContext()).cancelRequest(image);
            image.setImageBitmap(tmpBitmap);
            setRemovePictureOptionVisible = true;
        } else {
            // -1 is the "no library image" value from the ItemDetails constructor.
            if (newView.imgLibId != -1) {
                ImgMgr.get().picassoLoadUsingImgLibId(image, newView.imgLibId, R.drawable.ic_image, false);
                setRemovePictureOptionVisible = true;
            } else {
                Picasso.with(getContext()).cancelRequest(image);
                image.setImageResource(R.drawable.ic_image);
                setRemovePictureOptionVisible = false;
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Unknown popup items fall through to the superclass's options handling.
        switch (menuItem.getItemId()) {
            case R.id.action_take_picture:
                takePhoto();
                return true;

            case R.id.action_select_picture:
                selectImage();
                return true;

            case R.id.action_remove_picture:
                removeImage();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private void showCameraOptionsPopup(View v) {
        // Set the popup menu popup
        PopupMenu popup = new PopupMenu(getContext(), v);

        // Set listener so we are notified of user selections
        popup.setOnMenuItemClickListener(this);

        // The "all options" menu is used when a picture is shown, so the remove choice is only
        // offered then.
        if (setRemovePictureOptionVisible) {
            popup.inflate(R.menu.popup_menu_camera_all_options);
        } else {
            popup.inflate(R.menu.popup_menu_camera_set_options);
        }

        popup.show();
    }

    /**
     * Launches the camera writing to a new file in public Pictures; on Android M or later without
     * camera permission it only requests camera and storage permission and returns, so the user
     * must tap again once access is granted.
     */
    public void takePhoto() {

        // Request both camera and external file permissions if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
            getActivity().requestPermissions(permissions, REQUEST_PERMISSION_CAMERA);
            return;
        }

        // create Intent to take a picture
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile;

        // Try to create the file that we will write the image to.
        try {
            // The path is stored before the camera starts because the result intent does not
            // return it; the FileProvider authority is the package name plus ".provider".
            photoFile = createImageFile();
            photoFilePath = photoFile.getAbsolutePath();
            Uri photoURI = FileProvider.getUriForFile(Objects.requireNonNull(getContext()), getContext().getApplicationContext().getPackageName() + ".provider", photoFile);
            // setFlags replaces all flags on the intent with read-URI permission for the receiving
            // app.
            takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Enable file write permissions for all resolved intents in pre-lollipop devices
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getContext().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

        } catch(Exception ex) {
            // Any failure from file naming through launch is logged and reported with a toast
            // instead of crashing the fragment.
            Constants.INFORMER_APP_LOGGER.error("Could not create image and start camera activity", ex);
            Toast.makeText(getContext(), R.string.could_not_create_image, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a path named by the current time to the second, such as yyyyMMdd-HHmmss.jpg, in the
     * public Pictures directory; no file is created on disk here, and two calls within the same
     * second yield the same path.
     */
    private File createImageFile() {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + File.separator + timeStamp + ".jpg";

        return new File(imageFileName);
    }

    /**
     * Unlike takePhoto, this does not return after requesting storage permission, so the chooser
     * opens while the permission dialog is pending.
     */
    public void selectImage() {

        // Request external storage file permissions if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            getActivity().requestPermissions(permissions, REQUEST_PERMISSION_STORAGE);
        }

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), REQUEST_IMAGE_SELECT);
    }

    /**
     * updateImage with nulls sends a command with no encoded image and a null name; the local
     * state is then reset so the placeholder and "set only" menu return.
     */
    private void removeImage() {
        updateImage(null, null);
        image.setImageResource(R.drawable.ic_image);
        setRemovePictureOptionVisible = false;
        tmpBitmap = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Bitmap bitmap;
        String imagename;
        String newPhotoFilePath;

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {

            // A record id of zero or less means no item is loaded; returning here skips the reset
            // at the end, so photoFilePath stays set.
            if (((DataModelEvent.DataProvider)Objects.requireNonNull(getActivity())).getItemRecordIdSynchronous() <= 0) {
                Toast.makeText(getContext(), R.string.item_not_loaded, Toast.LENGTH_SHORT).show();
                return;

            } else if (photoFilePath != null) {
                newPhotoFilePath = photoFilePath;

                // Downscale the image to a reasonable level before performing any operations on it
                int size = ((IIMApplication)getActivity().getApplication()).getApplicationConfig().getImageUploadScale();
                bitmap = BitmapUtility.decodeSampledBitmap(newPhotoFilePath, size, size);
                try {
                    bitmap = BitmapUtility.rotateImageIfRequired(bitmap, newPhotoFilePath);

                } catch (IOException e) {
                    // A rotation failure is only logged and the unrotated bitmap is kept.
                    Constants.INFORMER_APP_LOGGER.error("Could not rotate captured image", e);
                }

                bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);

                // Update the image object, set the view and clear the temporary flag
                imagename = ((DataModelEvent.DataProvider)getActivity()).getItemRecordIdSynchronous() + "_" + newPhotoFilePath;
                updateImage(bitmap, imagename);
                image.setImageBitmap(bitmap);

                // Hang onto the bitmap
                tmpBitmap = bitmap;
                // Cleared so a repeated result callback cannot reuse the old capture path.
                photoFilePath = null;
            }

        } else if (requestCode == REQUEST_IMAGE_SELECT && resultCode == Activity.RESULT_OK) {
            if (intent != null && intent.getData() != null) {

                if (((DataModelEvent.DataProvider)getActivity()).getItemRecordIdSynchronous() <= 0) {
                    Toast.makeText(getContext(), R.string.item_not_loaded, Toast.LENGTH_SHORT).show();
                    return;

                } else {
                    Uri uri = intent.getData();
                    // A fresh timestamped path is made only to build the image name; nothing is
                    // written to it.
                    newPhotoFilePath = createImageFile().getAbsolutePath();

                    try {
                        int size = ((IIMApplication) getActivity().getApplication()).getApplicationConfig().getImageUploadScale();
                        // The selected image is loaded at full size before cropping, unlike the
                        // sampled decode used for camera captures.
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);

                        try {
                            bitmap = BitmapUtility.rotateImageIfRequired(getActivity(), bitmap, uri);

                        } catch (IOException e) {
                            Constants.INFORMER_APP_LOGGER.error("Could not rotate selected image", e);
                        }

                        // Same square crop as the camera branch, so both sources upload size×size
                        // images.
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);

                        // Update the image object and set the view
                        imagename = ((DataModelEvent.DataProvider)getActivity()).getItemRecordIdSynchronous() + "_" + newPhotoFilePath;
                        updateImage(bitmap, imagename);
                        image.setImageBitmap(bitmap);

                        // Hang onto the bitmap
                        tmpBitmap = bitmap;

                    } catch (IOException e) {
                        Constants.INFORMER_APP_LOGGER.error("Could not load bitmap from selected image", e);
                        Toast.makeText(getContext(), R.string.could_not_load_image, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // Reached on every outcome except the two early returns, including cancelled or failed
        // results.
        photoFilePath = null;
    }

    /**
     * Builds a ChangeImageCommand for the current item's record id; a non-null bitmap is
     * JPEG-encoded at quality 100 and Base64-encoded with CRLF line endings, matching the declared
     * image/jpeg type.
     */
    private void updateImage(Bitmap bitmap, String imagename) {

        ChangeImageCommand cmd = new ChangeImageCommand();
        cmd.mimeType = "image/jpeg";
        cmd.itemId = ((DataModelEvent.DataProvider)getActivity()).getItemRecordIdSynchronous();
        cmd.imagename = imagename;
        cmd.commandDescription = getString(R.string.command_change_image_description, ((DataModelEvent.DataProvider)getActivity()).getItemRecordIdSynchronous());

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] bytearray = stream.toByteArray();
            cmd.encodedimage = Base64.encodeToString(bytearray, Base64.CRLF);
        }

        // The command runs through CommandExecTask, which is given both a log message and a user
        // message to use on failure.
        new CommandExecTask(getContext(), cmd)
                .setFailureLogMessage("Could not update Item image " + ((DataModelEvent.DataProvider)getActivity()).getItemRecordIdSynchronous())
                .setFailureUserMessage(R.string.could_not_update_image)
                .execute();
    }

    /**
     * Registers the reveal logic on the shared-element enter transition, which exists only when
     * the caller set one on this fragment before it was attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            Transition enterTransition = (Transition)getSharedElementEnterTransition();
            if (enterTransition != null) {
                enterTransition.addListener(new TransitionListenerAdapter() {
                    @Override
                    public void onTransitionStart(Transition transition) {}

                    @Override
                    public void onTransitionEnd(Transition transition) {

                        // Now that shared element transition is done,
                        // let the rest of the views in
                        TransitionManager.beginDelayedTransition(mainDetailsLayout, new Fade().setDuration(200));
                        mainDetailsLayout.setVisibility(View.VISIBLE);
                        TransitionManager.beginDelayedTransition(customDetailsLayout, new Fade().setDuration(200));
                        customDetailsLayout.setVisibility(View.VISIBLE);

                        // Fetch reference to overlay fragment if it still exists
                        overlayFragment = getActivity().getSupportFragmentManager().findFragmentByTag(OVERLAY_FRAGMENT);

                        // Update focus
                        setEntryFocus();
                    }
                });
            }
        }
    }

    /**
     * Prints a label using the given template; called from the print dialog with either the item
     * or the bin template.
     */
    abstract void print(String template);
    /**
     * When false, the done action is hidden in onCreateOptionsMenu.
     */
    protected abstract boolean showCompletionOption();
    /**
     * Source of the details shown on view creation and used to decide whether the item label can
     * be printed; may return null.
     */
    protected abstract ItemDetails getItem();
    public abstract void updateView();
    protected abstract void complete();
    /**
     * Called before an overlay is added over the details; setEntryFocus is called after the enter
     * transition ends.
     */
    protected abstract void clearFocus();
    protected abstract void setEntryFocus();
}
