/*
 * Drives the login screen through Robolectric and checks what each button does to the activity,
 * the stored settings, the files and the local tables. Each test starts from launch() or login()
 * of the base class and reads its results from toasts, dialogs and the fragment shown. Server
 * answers arrive after the click, so refusals are checked by polling for a toast text. The wiping
 * test checks the same state after a bad and then a good attempt, so the order of its two attempts
 * matters.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.torvevan.eBSR.fragments.CalendarFragment;
import org.torvevan.eBSR.fragments.LoginFragment;
import org.torvevan.eBSR.utils.FileManager;

/** The login screen's own buttons: language, login refusals, empty the base, quit. */
public class LoginScreenTest extends AppTest {

    @Test
    public void pickingALanguageStoresItAndRebuildsTheScreenInIt() throws Exception {
        MainActivity main = launch();
        // The button text is read before the switch so the rebuilt screen can be shown to carry a
        // different translation.
        String english = this.<Button>view(main, R.id.button_login_connect).getText().toString();
        view(main, R.id.langChoice).performClick();
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
        // The third row of the language dialog's list is the one the later asserts expect to be
        // "ja".
        shadowOf(languages).performItemClick(2);
        idle();

        // Changing the language replaces the activity, so the new one is fetched from the manager
        // instead of reusing main.
        MainActivity rebuilt = MainActivity.getManager().getAct();
        assertNotSame("the screen was not rebuilt", main, rebuilt);
        assertEquals("ja", MainActivity.getManager().getLocale());
        assertEquals("ja", rebuilt.getResources().getConfiguration().locale.getLanguage());
        assertTrue(shown(rebuilt) instanceof LoginFragment);
        ImageView flag = view(rebuilt, R.id.flag);
        // Drawables are compared by constant state because each getDrawable call returns a new
        // object for the same resource.
        assertEquals(rebuilt.getResources().getDrawable(R.drawable.ja).getConstantState(),
                flag.getDrawable().getConstantState());
        String connect = this.<Button>view(rebuilt, R.id.button_login_connect).getText().toString();
        assertEquals(rebuilt.getString(R.string.login_connect), connect);
        assertNotEquals(english, connect);
    }

    @Test
    public void loginIsRefusedWithAnEmptyFieldOrAWrongPassword() throws Exception {
        // An empty password is refused before any request: the fill error toast is checked at
        // once, with no wait.
        MainActivity main = login(USER, "");
        assertEquals(main.getString(R.string.fill_error), ShadowToast.getTextOfLatestToast());

        this.<EditText>view(main, R.id.login_password_entry).setText("not-the-password");
        view(main, R.id.button_login_connect).performClick();
        // The 401 text comes back from the server later, so the toast is polled; the login
        // fragment still being shown means no login took place.
        waitUntil("the 401 message", () -> main.getString(R.string.html_401).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main) instanceof LoginFragment);
    }

    @Test
    public void emptyingTheBaseWipesFilesAndTablesOnlyAfterTheCredentialsAreChecked() throws Exception {
        MainActivity main = launch();
        File oldPicture = new File(FileManager.getDirPath(FileManager.PICTURE), "old.jpg");
        assertTrue(oldPicture.createNewFile());
        MainActivity.getManager().getOrganizerAdapter().open().createOrganizer(5, 5, 5, "Local only");

        // With a wrong password, both the picture file and the local-only organizer row must stay
        // in place.
        Dialog dialog = emptyTheBase(main, USER, "wrong");
        waitUntil("the 401 message", () -> main.getString(R.string.html_401).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(oldPicture.exists());
        assertEquals(1, organizersNamed("Local only"));

        // The dialog from the first attempt is kept so the test can check that the successful wipe
        // closes it.
        emptyTheBase(main, USER, PASSWORD);
        waitUntil("the calendar", () -> shown(main) instanceof CalendarFragment);
        assertFalse(dialog.isShowing());
        assertFalse(oldPicture.exists());
        assertEquals(0, organizersNamed("Local only"));
        // The seeded organizer and the plan picture are back after the wipe, which shows the base
        // was downloaded again.
        assertEquals(1, organizersNamed("Acme Events"));
        assertTrue(new File(FileManager.getDirPath(FileManager.PLAN), "61.jpg").exists());
    }

    @Test
    public void quitFinishesTheAppOnlyAfterTheConfirmation() throws Exception {
        MainActivity main = launch();
        view(main, R.id.button_login_quit).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.sure_to_quit), shadowOf(confirm).getMessage().toString());
        // Opening the confirmation alone must not finish the activity.
        assertFalse(main.isFinishing());

        // In this dialog the negative button is the one that quits, as the assert after idle
        // shows.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    private static int organizersNamed(String name) {
        // The name is bound as a parameter, so it is matched exactly.
        return count("SELECT id FROM organizers WHERE name = ?", name);
    }
}
