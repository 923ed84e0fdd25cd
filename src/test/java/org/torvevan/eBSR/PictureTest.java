/*
 * Takes, rotates, validates and deletes pictures of one stock through the picture screens, and
 * checks each step in the grid, in the stock's picture list, in the files and in the image tables.
 * Each test starts with openPictures, which goes from the plan through a new stock to its picture
 * grid. Camera shots come from takePicture and openCamera of the base class, which answer the
 * camera intent. The one and number helpers read rows back, so the checks cover stored state and
 * not only the screen.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.torvevan.eBSR.fragments.PictureFragment;
import org.torvevan.eBSR.fragments.PictureViewerFragment;

/** Pictures of a stock inside an inventory. */
public class PictureTest extends PlanPaths {

    @Test
    public void aPictureTakenWithTheCameraIsShownAndLinkedToTheStock() throws Exception {
        InventoryActivity inv = openPictures();
        // One shot must give one grid cell, one image row with a non-empty file behind its path,
        // and a link to the current stock.
        takePicture(inv, R.id.button_picture_add);
        assertEquals(1, this.<GridView>view(inv, R.id.gridView).getAdapter().getCount());
        String path = one("SELECT path FROM images WHERE type = 2");
        assertTrue("the picture file " + path, new File(path).length() > 0);
        // The join runs from the link table to both the image and the stock, so a count of 1 means
        // exactly one link between that path and that reference.
        assertEquals("1", one("SELECT count(*) FROM hesitation_images hi JOIN images i ON i.id = hi.image_id"
                + " JOIN hesitations h ON h.id = hi.hesitation_id WHERE i.path = ? AND h.reference = ?", path, currentStock().getId()));
    }

    @Test
    public void aCancelledShotLeavesNeitherFileNorPicture() throws Exception {
        InventoryActivity inv = openPictures();
        // The camera intent is opened but not answered yet, so the target file is already in
        // place.
        Intent capture = openCamera(inv, R.id.button_picture_add);
        File file = cameraOutput(capture);
        // The file exists before the camera returns, so it is the cancel path that has to remove
        // it.
        assertTrue(file.exists());
        shadowOf(inv).receiveResult(capture, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(file.exists());
        assertEquals(0, this.<GridView>view(inv, R.id.gridView).getAdapter().getCount());
        assertTrue(currentStock().getPictures().isEmpty());
        // No image row is left either.
        assertEquals("0", one("SELECT count(*) FROM images"));
    }

    @Test
    public void aPictureCanBeRotatedValidatedAndDeleted() throws Exception {
        InventoryActivity inv = openPictures();
        takePicture(inv, R.id.button_picture_add);
        String path = one("SELECT path FROM images WHERE type = 2");
        String ref = currentStock().getId();
        // The stock's update time is read by its reference so that each touch can be compared
        // before and after.
        String touched = "SELECT updated_at FROM hesitations WHERE reference = ?";

        openPicture(inv);
        view(inv, R.id.pic_rrotate_button).performClick();
        Bitmap shown = ((BitmapDrawable) this.<ImageView>view(inv, R.id.pic_view).getDrawable()).getBitmap();
        // After one right turn the shown bitmap is taller than wide, so the shot was wider than
        // tall.
        assertTrue("turned upright on screen", shown.getHeight() > shown.getWidth());
        // Both timestamps are read before validating so the later asserts can show that they moved
        // forward.
        long image = number("SELECT updated_at FROM images WHERE path = ?", path);
        long stock = number(touched, ref);
        view(inv, R.id.pic_valid_button).performClick();
        waitUntil("the pictures", () -> shown(inv) instanceof PictureFragment);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size of the saved file, without decoding its pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        assertTrue("the file is rewritten upright", size.outHeight > size.outWidth);
        assertTrue("the image row is touched", number("SELECT updated_at FROM images WHERE path = ?", path) > image);
        assertTrue("the stock is touched", number(touched, ref) > stock);

        openPicture(inv);
        // The stock time is read again because validating already moved it.
        stock = number(touched, ref);
        view(inv, R.id.pic_delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_finish_yes).performClick();
        waitUntil("the pictures", () -> shown(inv) instanceof PictureFragment);
        assertEquals(0, this.<GridView>view(inv, R.id.gridView).getAdapter().getCount());
        assertTrue(currentStock().getPictures().isEmpty());
        // The image row stays, with a non-zero deletion time; only the grid and the stock's list
        // drop it.
        assertNotEquals("0", one("SELECT deleted_at FROM images WHERE path = ?", path));
        assertTrue("the stock is touched", number(touched, ref) > stock);
    }

    @Test
    public void aPictureWhoseFileIsGoneIsLeftOutAndTheNextOneOpens() throws Exception {
        InventoryActivity inv = openPictures();
        takePicture(inv, R.id.button_picture_add);
        takePicture(inv, R.id.button_picture_add);
        String second = currentStock().getPictures().get(1);
        // The first picture's file is removed while its row stays.
        assertTrue(new File(currentStock().getPictures().get(0)).delete());
        // Switching the view again rebuilds the grid from the stored pictures, and the picture
        // without a file is left out.
        inv.changeView(4);
        idle();
        assertEquals(1, this.<GridView>view(inv, R.id.gridView).getAdapter().getCount());
        openPicture(inv);
        // Position 0 of the grid now holds the second picture, and that is the one the viewer
        // opens.
        assertEquals(second, MainActivity.getManager().getCurrent().getCurrentInv().getCurrentPicture());
    }

    /** From the plan: a new stock (Chair, Seat, Broken), then its pictures. */
    private InventoryActivity openPictures() throws Exception {
        InventoryActivity inv = openPlan();
        newStock(inv, "Chair", "Seat", "Broken");
        view(inv, R.id.button_stock_manage_photos).performClick();
        waitUntil("the pictures", () -> shown(inv) instanceof PictureFragment);
        return inv;
    }

    private void openPicture(InventoryActivity inv) throws Exception {
        // Clicks the first cell of the grid.
        this.<GridView>view(inv, R.id.gridView).performItemClick(null, 0, 0);
        waitUntil("the picture viewer", () -> shown(inv) instanceof PictureViewerFragment);
    }
}
