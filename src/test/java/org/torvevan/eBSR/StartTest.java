package org.torvevan.eBSR;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.torvevan.eBSR.fragments.LoginFragment;

/**
 * The start command (README): launches the app as the launcher does, against the stand-in, and
 * saves a picture of the login screen under target/screenshots/.
 */
@Config(qualifiers = "w1024dp-h600dp-land")
public class StartTest extends AppTest {
    @Test
    public void launchShowsTheLoginScreen() throws Exception {
        MainActivity main = launch();
        assertTrue(shown(main) instanceof LoginFragment);
        assertTrue(view(main, R.id.button_login_connect).isShown());
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "login.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
