package com.vallezo.informer.inventorymanagement.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Base64InputStream;
import android.widget.ImageView;

import com.vallezo.informer.Constants;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.action.FetchImageAction;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.util.IOUtils;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Manager of local files and remote assets pertaining to item images.
 *
 * Specifically, manages a library of images stored locally in the app's internal storage, and makes them available by
 * means of URIs to be used interchangeably with Picasso URIs.
 */
public class ImgMgr {
    private static final Logger LOGGER = Constants.INFORMER_DATA_LOGGER;
    /**
     * Both patterns accept a minus sign, so the -1 default-image ID used by the picassoLoad
     * methods survives the trip through the URI.
     */
    private static final Pattern PATH_PATTERN_IMGLIB = Pattern.compile("^/imglib/(-?\\d+)$");
    private static final Pattern PATTERN_ITEM_IMAGE = Pattern.compile("^/item/(-?\\d+)/image$");
    private static ImgMgr singleton;
    /**
     * Guards the creation, listing and deletion of image library directories. Every file operation
     * below runs inside it.
     */
    private final Object fileStructureLock = new Object();

    private ImgMgr(){}

    public static ImgMgr get() {
        if(singleton == null){
            singleton = new ImgMgr();
        }

        return singleton;
    }

    public static Uri imgUriByLibId(long imageLibraryId){
        return new Uri.Builder()
                .scheme("informer")
                .authority("inventory")
                .appendPath("imglib")
                .appendPath(String.valueOf(imageLibraryId))
                .build();
    }

    public static Uri imgUriByItemId(long itemId){
        return new Uri.Builder()
                .scheme("informer")
                .authority("inventory")
                .appendPath("item")
                .appendPath(String.valueOf(itemId))
                .appendPath("image")
                .build();
    }

    /**
     * Get, and create if necessary, a dedicated directory for images in the given library.
     * @param context A Context instance
     * @param imgLibId the local image ID for which the directory is needed
     * @return The directory for the library.  The returned directory exists
     * @throws IOException if there is a failure to locate image directories or if file system objects could not be
     * created
     */
    private File getImgLibDir(Context context, final long imgLibId) throws IOException {
        // Prevent paths from being changed by others while we bounce back and forth;
        synchronized (fileStructureLock) {
            File f;
            // The layout is <filesDir>/imglib/<imgLibId>/<imgLibId>.<ext>, for example
            // imglib/42/42.png.
            f = new File(context.getFilesDir(), "imglib");
            // The second isDirectory() check covers mkdirs() returning false because the directory
            // was created elsewhere in the meantime.
            if (!f.isDirectory() && !f.mkdirs() && !f.isDirectory()) { // double-check all the directories are in place
                throw new IOException("Failed to create image directory  " + f);
            }
            f = new File(f, String.valueOf(imgLibId));
            if (!f.isDirectory() && !f.mkdirs() && !f.isDirectory()) { // double-check all the directories are in place
                throw new IOException("Failed to create image directory  " + f);
            }

            return f;
        }
    }

    /**
     * Does nothing if imageView is null. A null ID loads the -1 default image, and defaultImage is
     * shown both while loading and on error.
     */
    public void picassoLoadUsingImgLibId(final ImageView imageView, Long imgLibId, @DrawableRes int defaultImage, boolean useRenderScale) {
        if (imageView == null) {
            return;
        }

        if (imgLibId == null) {
            imgLibId = -1L; // Get the default image
        }

        final Context ctx = imageView.getContext();

        final RequestCreator requestCreator = Picasso.with(ctx)
                .load(imgUriByLibId(imgLibId))
                .placeholder(defaultImage)
                .error(defaultImage);

        if (useRenderScale) {

            // A render scale of zero or less leaves the image unresized. Otherwise the image is
            // center-cropped to a square with that many pixels per side.
            final int renderScale = ApplicationConfiguration.from(ctx).getImageRenderScale();

            if (renderScale > 0) {
                requestCreator.resize(renderScale, renderScale).centerCrop();
            }
        }

        requestCreator.into(imageView);
    }

    /**
     * Same as picassoLoadUsingImgLibId, but keyed by item ID. deleteImage and saveToLocalImgLib
     * also invalidate these item URIs.
     */
    public void picassoLoadUsingItemId(final ImageView imageView, Long itemId, @DrawableRes int defaultImage, boolean useRenderScale) {
        if (imageView == null) {
            return;
        }

        if (itemId == null) {
            itemId = -1L; // Get the default image
        }

        final Context ctx = imageView.getContext();

        final RequestCreator requestCreator = Picasso.with(ctx)
                .load(imgUriByItemId(itemId))
                .placeholder(defaultImage)
                .error(defaultImage);

        if (useRenderScale) {

            final int renderScale = ApplicationConfiguration.from(ctx).getImageRenderScale();

            if (renderScale > 0) {
                requestCreator.resize(renderScale, renderScale).centerCrop();
            }
        }

        requestCreator.into(imageView);
    }

    /**
     * Get the image-specific loader to be used by the {@link Picasso} instance with the given context.
     * @param ctx a Context instance
     * @return a request handler for fetching Informer images
     */
    public RequestHandler getPicassoRequestHandler(Context ctx) {
        return new ItemImageFetcher(ctx);
    }

    /**
     * Get the image associated with the given local image ID.  Returns null if none is on file.
     * @param context a Context instance
     * @param imgLibId The local image ID for which the image should be retrieved
     * @return a File object containing the image.
     * @throws IOException if there is a failure to locate image directories or if file system objects could not be
     * created
     */
    public File getImage(Context context, long imgLibId) throws IOException {
        synchronized (fileStructureLock) {    // Prevent paths from being changed by others while we meddle
            // getImgLibDir creates the directory if it is missing, so this lookup can leave an
            // empty directory behind.
            File imgLibDir = getImgLibDir(context, imgLibId);

            if (imgLibDir.isDirectory()) {
                final File[] files = imgLibDir.listFiles(new FileFilter() {  // match images by prefix
                    @Override
                    public boolean accept(File pathname) {
                        // The prefix includes the dot, so it matches names such as 42.jpg or
                        // 42.png for ID 42.
                        final String prefix = imgLibId + ".";
                        return pathname.getName().startsWith(prefix);
                    }
                });

                // Return the first file with a matching prefix; if there is more than one, set straight on next
                // successful ImgLib resource download
                if (files.length > 0) {
                    return files[0];
                }
            }

            // Null means no image is on file. handleImgLibIdRequest then falls back to fetching
            // from the server.
            return null;
        }
    }

    /**
     * Delete the image directory corresponding to {@code imgLibId}, if it exists.  Returns true if the directory
     * was deleted; false if it did not exist.
     * @param ctx Context instance
     */
    public boolean deleteImage(Context ctx, long imgLibId) throws IOException {
        synchronized (fileStructureLock) {    // Prevent paths from being changed by others while we bounce back and forth
            boolean rmdSuccess = FileUtils.rmdirs(getImgLibDir(ctx, imgLibId));
            if (rmdSuccess) {
                // Picasso caches images under both URI forms, so the library URI and the URI of
                // each item using this library are all invalidated.
                Picasso.with(ctx).invalidate(imgUriByLibId(imgLibId));

                final InformerClient client = IIMApplication.from(ctx).getClient();
                if(client != null) {
                    try {
                        for (Item item : client.getCatalogDao(Item.class).queryBuilder()
                                .where().eq("imglibid", imgLibId).query()) {
                            Picasso.with(ctx).invalidate(imgUriByItemId(item.getItemId()));
                        }
                    } catch (SQLException sqx) {
                        LOGGER.warn(String.format(Locale.US, "Failed to invalidate imgLibId %d for Picasso Item URIs", imgLibId), sqx);
                    }
                }else{
                    // Without a client, the item URIs cannot be looked up and stay cached; only a
                    // warning is logged.
                    LOGGER.warn(String.format(Locale.US, "Failed to invalidate imgLibId %d for Picasso Item URIs", imgLibId));
                }
            }
            return rmdSuccess;
        }
    }

    /**
     * Save the image data to the library, stored under the name defined by the image identifier imgLibId.
     * @param ctx a Context instance
     * @param imgLibId The local identifier of the ImgLibImage being saved
     * @param mimeType the MIME type of the image contained in {@code base64Data}
     * @param base64Data a Base64-encoded string representing the binary value of the image data
     * @return a File object representing the image on disk
     */
    public File saveToLocalImgLib(Context ctx, long imgLibId, @Nullable String mimeType, String base64Data) throws IOException {
        synchronized (fileStructureLock) {
            final File outImgFile;
            final File imgLibDir = getImgLibDir(ctx, imgLibId);

            if (mimeType == null) {
                // A null MIME type is treated as unknown, so the image is decoded and re-encoded
                // as PNG.
                mimeType = "";
            }

            final String extension;
            switch (mimeType) {
                case "image/jpeg":
                case "image/jpg":
                    extension = ".jpg";
                    break;
                case "image/png":
                    extension = ".png";
                    break;
                case "image/gif":
                    extension = ".gif";
                    break;
                case "image/bmp":
                    extension = ".bmp";
                    break;
                default:
                    extension = "";
            }


            final InputStream imgIn = new Base64InputStream(new ByteArrayInputStream(base64Data.getBytes()), Base64.CRLF);

            // JPEG, PNG and GIF data is stored as is; anything else is re-encoded as PNG
            switch (extension) {
                case ".jpg":
                case ".png":
                case ".gif":
                    outImgFile = new File(imgLibDir, imgLibId + extension);
                    OutputStream out = new FileOutputStream(outImgFile);
                    try {
                        IOUtils.streamCopy(imgIn, out, 1024);
                    } finally {
                        out.close();
                    }
                    break;
                default:
                    // BMP and unknown types are decoded to a Bitmap and written as lossless PNG.
                    // The quality value of 100 has no effect for PNG.
                    outImgFile = new File(imgLibDir, imgLibId + ".png");
                    final Bitmap bitmap = BitmapFactory.decodeStream(imgIn);
                    if (bitmap == null) {
                        throw new IOException("Failed to decode image data for imgLibId " + imgLibId);
                    }

                    out = new FileOutputStream(outImgFile);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }

                    break;
            }

            // Every other file in the directory is removed, so only one image per library ID
            // remains. For example, a new 42.png replaces an old 42.jpg.
            final File keptFile = outImgFile;
            File[] garbage = imgLibDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.equals(keptFile);
                }
            });

            for (File f : garbage) {
                if (!f.delete()) {
                    // A file that cannot be deleted is only logged. getImage may then still return
                    // it, since getImage takes the first match.
                    LOGGER.warn("Failed to delete extraneous image file " + f);
                }
            }

            // Invalidation runs after the new file is in place, so the next Picasso load reads the
            // new image.
            Picasso.with(ctx).invalidate(imgUriByLibId(imgLibId));
            final InformerClient client = IIMApplication.from(ctx).getClient();
            if(client != null) {
                try {
                    for (Item item : client.getCatalogDao(Item.class).queryBuilder()
                            .where().eq("imglibid", imgLibId).query()) {
                        Picasso.with(ctx).invalidate(imgUriByItemId(item.getItemId()));
                    }
                } catch (SQLException sqx) {
                    LOGGER.warn(String.format(Locale.US, "Failed to invalidate imgLibId %d for Picasso Item URIs", imgLibId), sqx);
                }
            }else{
                LOGGER.warn(String.format(Locale.US, "Failed to invalidate imgLibId %d for Picasso Item URIs", imgLibId));
            }

            return outImgFile;
        }
    }

    private static class RequestHandlingException extends IOException {
        public RequestHandlingException(String message) {
            super(message);
        }
    }

    private class ItemImageFetcher extends RequestHandler {
        final WeakReference<Context> contextRef;

        public ItemImageFetcher(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        private Context getContext() {
            return contextRef.get();
        }

        @Override
        public boolean canHandleRequest(Request request) {
            // Only the scheme and host are checked here. A path that matches neither pattern fails
            // later in load with an IOException.
            return "informer".equals(request.uri.getScheme())
                    && "inventory".equals(request.uri.getHost());
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            final long imgLibId = getImgLibIdFromUri(request);
            // -1 covers both a missing item record and the -1 default-image ID. Either way no
            // image is returned, and Picasso falls back to the error drawable.
            if (imgLibId == -1) {
                return null;
            } else {
                return handleImgLibIdRequest(imgLibId, networkPolicy);
            }
        }

        private long getImgLibIdFromUri(Request request) throws IOException {
            try {
                final Uri uri = request.uri;
                final Matcher libMatcher = PATH_PATTERN_IMGLIB.matcher(uri.getPath());
                if (libMatcher.matches()) {
                    return Long.parseLong(libMatcher.group(1));
                } else {
                    final Matcher itemMatcher = PATTERN_ITEM_IMAGE.matcher(uri.getPath());
                    if (itemMatcher.matches()) {
                        long itemId = Long.parseLong(itemMatcher.group(1));
                        // Only the imglibid column is selected, so the returned Item has just that
                        // field filled in.
                        final Item item = obtainLoggedInClientOrThrow().getCatalogDao(Item.class)
                                .queryBuilder().selectColumns("imglibid").where()
                                .eq("recordid", itemId)
                                .queryForFirst();
                        if (item == null) {
                            LOGGER.error("No Item record found: " + uri);
                            return -1;
                        } else {
                            return item.imglibid;
                        }
                    } else {
                        throw new IOException("Malformed request: " + uri);
                    }
                }
            } catch (NumberFormatException nfx) {
                // A numeric group too large for a long, such as a 20-digit ID, also ends up here.
                throw new IOException("Invalid item ID");
            } catch (SQLException sqx) {
                throw new IOException("Error fetching image", sqx);
            }
        }

        /**
         * Throws instead of returning null, so a missing context, client or login fails the
         * Picasso request.
         */
        private InformerClient obtainLoggedInClientOrThrow() throws RequestHandlingException {
            final Context context = getContext();
            final InformerClient client;

            if (context == null) {
                throw new RequestHandlingException("Client Service not available");
            } else if ((client = IIMApplication.from(context).getClient()) == null) {
                throw new RequestHandlingException("Client Service not available");
            } else if (!client.isLoggedIn()) {
                throw new RequestHandlingException("No user is logged in");
            } else {
                return client;
            }
        }

        private Result handleImgLibIdRequest(long imgLibId, int networkPolicy) throws IOException {
            final InformerClient client;

            // Disk is checked first unless the policy skips the disk cache. With the OFFLINE
            // policy, a miss fails without contacting the server.
            if (NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                final File image = getImage(getContext(), imgLibId);

                if (image != null) {
                    return new Result(new FileInputStream(image), Picasso.LoadedFrom.DISK);
                }
            }

            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                throw new RequestHandlingException(String.format(Locale.US, "Image for item with ID %d not found", imgLibId));
            }

            final Context context = getContext();
            if (context == null) {
                client = null;
            } else {
                client = IIMApplication.from(context).getClient();
            }


            if (client == null) {
                throw new RequestHandlingException("Client Service not available");
            } else if (!client.isInformerReachable()) {
                throw new RequestHandlingException("Informer Server is not currently reachable");
            } else {
                try {
                    FetchImageAction action = new FetchImageAction(imgLibId);
                    action.setDeclaredPriority(4);
                    client.queueAction(action);
                } catch (ISException isx) {
                    throw new RequestHandlingException("Item image fetch failed");
                }

                // The fetch is only queued. Returning null makes this request produce no image, so
                // the error image stays until the URI is invalidated and loaded again.
                return null;
            }
        }
    }
}
