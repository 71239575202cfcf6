package com.vallezo.informer.inventorymanagement.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.tapRow;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Item search, item details and item images, from the start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailsTest extends StubServerScreens {

    @Before
    public void clearFileProviderRoots() throws Exception {
        // FileProvider keeps the storage roots of the first test in the process
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void searchAnItemSeeItsStockAndPictureThenTakeANewPicture() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        ((NavigationView) dashboard.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.nav_items, 0);
        Intent search = next();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        Activity items = Robolectric.buildActivity(SelectBalanceActivity.class, search).setup().visible().get();

        // BRG-100 has 40 in A-01 and 10 in A-02 of CENTRAL, 45 available, and the server's picture 9001
        ActivityController<ItemDetailsActivity> controller = details(items, "bearing", "A-01");
        ItemDetailsActivity details = controller.get();
        waitFor(() -> "50.00".equals(text(details, R.id.itemdetails_totalstock)));
        assertEquals("45.00", text(details, R.id.itemdetails_availablestock));
        assertEquals(2, ((RecyclerView) details.findViewById(R.id.itemdetails_bins)).getAdapter().getItemCount());
        waitFor(new File(details.getFilesDir(), "imglib/9001/9001.png")::exists);
        // shown when the details are bound again: the stand-in's picture is 1 x 1
        controller.pause().resume();
        ImageView image = details.findViewById(R.id.itemdetails_image);
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 1);

        // a camera picture of 800 x 600 becomes the item's picture of 512 x 512 on the server
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ListView camera = cameraMenu(details);
        assertNotEquals(-1, option(camera, R.id.action_remove_picture));
        camera.performItemClick(null, option(camera, R.id.action_take_picture), 0);
        Intent capture = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, output.getLastPathSegment()));
        shadowOf(details).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor(() -> server.image(9002) != null);
        assertEquals(9002L, ((Number) server.find("ITEM", "recordid", 1001).get("IMGLIB.IMGLIBID")).longValue());
        BufferedImage held = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode((String) server.image(9002).get("blob"))));
        assertEquals(512, held.getWidth());
        assertEquals(512, held.getHeight());

        // VALVE-50 has no picture: the placeholder, and no remove in the camera menu
        Activity valve = details(items, "valve", "VALVE-50").get();
        waitFor(() -> "8.00".equals(text(valve, R.id.itemdetails_totalstock)));
        ImageView placeholder = valve.findViewById(R.id.itemdetails_image);
        assertEquals(R.drawable.ic_image, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
        assertEquals(-1, option(cameraMenu(valve), R.id.action_remove_picture));
    }

    /** Searches the items for the text and opens the details of the row that shows the other. */
    private static ActivityController<ItemDetailsActivity> details(Activity items, String text, String row) throws InterruptedException {
        ((SearchView) shadowOf(items).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery(text, false);
        tapRow(items, R.id.balance_recycler_view, row);
        return Robolectric.buildActivity(ItemDetailsActivity.class, next()).setup().visible();
    }

    /** The camera button's popup menu. */
    private static ListView cameraMenu(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_camera);
        JobScreens.idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
    }

    private static int option(ListView menu, int id) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                return i;
            }
        }
        return -1;
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
