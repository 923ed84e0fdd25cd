/*
 * A yes/no dialog for deleting a picture from the current stock. On yes, it drops the picture's
 * path from the stock's picture list, rewrites the matching image row with the current time for
 * both dates, and refreshes the hesitation linked to that image through the hesitation-image
 * table. It then clears the current picture and returns the stock activity to its picture list. No
 * only dismisses.
 */
package org.torvevan.eBSR.containers;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.StockActivity;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.HesitationImagesDBAdapter;
import org.torvevan.eBSR.sql.ImageDBAdapter;

public class DeletePictureFullDialog extends Dialog implements View.OnClickListener{

	public Button yes;
	public Button no;
	public TextView header;


	public DeletePictureFullDialog(StockActivity activity, String uri) {
		super(activity);
		if (activity != null) {
			// sAct stays null when no activity is given, and onClick checks this before switching
			// views.
			this.sAct = activity;
		}
		this.uri = uri;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.alert_picture);

		yes = findViewById(R.id.alert_finish_yes);
		no = findViewById(R.id.alert_finish_no);
		yes.setOnClickListener(this);
		no.setOnClickListener(this);

	}

	@Override
	public void show() {
		super.show();
		// Sizes the window from the screen size, for example a 1000 by 2000 pixel screen gives 700
		// by 620.
		getWindow().setLayout((int)(DataManager.getScreenWidth()*0.7), (int)(DataManager.getScreenHeight()*0.31));
	}

	public StockActivity sAct = null;
	String signature;
	
	String uri;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alert_finish_yes:
			ArrayList<String> al = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().getPictures();
			// Only the first entry equal to uri is removed; the break stops the loop right after
			// the removal.
			for (int i = 0; i < al.size(); i++) {
				if (al.get(i).equals(uri)) {
					al.remove(i);
					break;
				}
			}

			ImageDBAdapter imAdp = MainActivity.getManager().getImageAdapter();
			HesitationDBAdapter htAdp = MainActivity.getManager().getHesitationAdapter();
			HesitationImagesDBAdapter hiAdp = MainActivity.getManager().getHesitationImageAdapter();

			imAdp.open();
			htAdp.open();
			hiAdp.open();

			Cursor c = imAdp.getImageByPath(uri);

			if (c != null && c.getCount() > 0) {
				long uid = c.getLong(c.getColumnIndex("uid"));
				// The image row is kept and rewritten with the same id, uid, path and type,
				// passing the current time for both date arguments.
				imAdp.updateImage(c.getLong(c.getColumnIndex("id")), uid, DataManager.getCurrentTimeMillis(), 
						DataManager.getCurrentTimeMillis(), uri, c.getInt(c.getColumnIndex("type")));
				
				// The link table is queried by the image's local id so the hesitation that
				// references this image can be refreshed.
				Cursor ci = hiAdp.getImageByImageId(c.getLong(c.getColumnIndex("id")));
				
				if (ci != null && ci.getCount() > 0) {
					htAdp.refreshHesitation(ci.getLong(ci.getColumnIndex("hesitation_id")));
				}
				
				if (!ci.isClosed()) {
					ci.close();
				}
			} 
			
			if (!c.isClosed()) {
				c.close();
			}
			imAdp.close();
			htAdp.close();
			hiAdp.close();
			
			// An empty string clears the selected picture before the view switches back to the
			// list.
			MainActivity.getManager().getCurrent().getCurrentInv().setCurrentPicture("");
			if (this.sAct != null) {
				this.sAct.changeView(3); // Display the whole list of pictures page
			}
			this.dismiss();
			break;
		case R.id.alert_finish_no:
			this.dismiss();
			break;
		}
	}
}
