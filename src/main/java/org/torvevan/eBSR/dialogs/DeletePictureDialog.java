/*
 * Asks whether to delete a picture, identified by its uri, from the current stock entry. On yes,
 * the first matching uri is removed from the stock's picture list and the image row with that path
 * is rewritten with the current time. Any hesitation linked to that image is refreshed, the
 * current picture is cleared and the activity switches view. On no, the dialog just closes. The
 * three database adapters are opened before the database work and closed after it.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.HesitationImagesDBAdapter;
import org.torvevan.eBSR.sql.ImageDBAdapter;

public class DeletePictureDialog extends Dialog implements android.view.View.OnClickListener {

    public InventoryActivity act;

    public Button yes;
    public Button no;

    String signature;
    public TextView header;
    String uri;

    /**
     * The activity is kept only when non-null; otherwise act stays null and the view switch after
     * deletion is skipped.
     */
    public DeletePictureDialog(InventoryActivity act, String uri) {
        super(act);
        this.act = null;
        if(act != null) {
            this.act = act;
        }
        this.uri = uri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, because Android rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_picture);
        yes = (Button) findViewById(R.id.alert_finish_yes);
        no = findViewById(R.id.alert_finish_no);

        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    /**
     * The width is set after super.show(), once the window exists, to 70 percent of the screen
     * width. For example, a 1080-pixel screen gives (int)(1080 * 0.7) = 756, while the height
     * wraps the content.
     */
    @Override
    public void show() {
        super.show();
        this.getWindow().setLayout((int) (DataManager.getScreenWidth() * 0.7), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alert_finish_yes:
                // Only the first entry equal to uri is removed, and the loop stops there so later
                // indexes are not shifted mid-scan. A uri that is absent leaves the list
                // unchanged.
                ArrayList<String> pics = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().getPictures();
                for (int i = 0; i < pics.size(); i++) {
                    if (pics.get(i).equals(uri)) {
                        pics.remove(i);
                        break;
                    }
                }
                {
                    ImageDBAdapter ad = MainActivity.getManager().getImageAdapter();
                    HesitationDBAdapter had = MainActivity.getManager().getHesitationAdapter();
                    HesitationImagesDBAdapter hdbAdapter = MainActivity.getManager().getHesitationImageAdapter();
                    ad.open();
                    had.open();
                    hdbAdapter.open();
                    // The image row is rewritten, not deleted. It keeps its own ids, path and
                    // type, and the current time is passed for both date arguments.
                    Cursor img = ad.getImageByPath(uri);
                    if(img != null && (img.getCount() > 0)) {
                        long id = img.getLong(img.getColumnIndex("uid"));
                        long rowId = img.getLong(img.getColumnIndex("id"));
                        ad.updateImage(rowId, id, DataManager.getCurrentTimeMillis(), DataManager.getCurrentTimeMillis(), uri, img.getInt(img.getColumnIndex("type")));
                        // When a hesitation image links to this image row id, that hesitation is
                        // refreshed by its id.
                        Cursor hd = hdbAdapter.getImageByImageId(rowId);
                        if(hd != null && hd.getCount() > 0){
                            rowId = hd.getLong(hd.getColumnIndex("hesitation_id"));
                            had.refreshHesitation(rowId);

                        }
                        if (!hd.isClosed()) {
                            hd.close();
                        }
                    }

                    if (!img.isClosed()) {
                        img.close();
                    }
                    ad.close();
                    had.close();
                    hdbAdapter.close();
                    // Cleared after the database work, so the current selection no longer names
                    // the removed uri.
                    MainActivity.getManager().getCurrent().getCurrentInv().setCurrentPicture("");
                }
                // changeView(4) runs only when an activity was given; the dialog closes either
                // way.
                if (act != null) {
                    act.changeView(4);
                }
                dismiss();
                break;
            case R.id.alert_finish_no:
                dismiss();
                break;
            default:
                break;
        }
    }
}
