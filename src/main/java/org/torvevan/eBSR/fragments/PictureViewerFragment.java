/*
 * Shows one stored picture at full size and lets the user turn the view in quarter turns before
 * saving it or leaving. The path is the current inventory's current picture. The file is loaded
 * into the static origin for display and read again from disk on each turn. Validating updates the
 * image row and refreshes its linked hesitation, then writes the shown bitmap back over the file.
 * Back writes origin back unturned; both then switch to view 4.
 */
package org.torvevan.eBSR.fragments;

import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.dialogs.DeletePictureDialog;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.HesitationImagesDBAdapter;
import org.torvevan.eBSR.sql.ImageDBAdapter;
import org.torvevan.eBSR.utils.FileManager;

/**
 * Display a single picture in full size
 *
 */
public class PictureViewerFragment extends Fragment {

	/**
	 * origin is static, so it is shared by every instance. If loading fails, it is null.
	 */
	private static Bitmap origin;
	/**
	 * angle is the total turn in degrees since the view opened, reset by manageAngle once it
	 * passes 270 either way.
	 */
	private int width = 800, height = 556, angle = 0;
	private ImageView img;
	private ImageButton leftRot, rightRot;
	private Button back, delete, valid;
	private String uri;

	public static PictureViewerFragment newInstance() {
		return new PictureViewerFragment();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_pic_viewer, container, false);
		back = v.findViewById(R.id.pic_back_button);
		delete = v.findViewById(R.id.pic_delete_button);
		valid = v.findViewById(R.id.pic_valid_button);
		leftRot = v.findViewById(R.id.pic_lrotate_button);
		rightRot = v.findViewById(R.id.pic_rrotate_button);
		img = v.findViewById(R.id.pic_view);

		uri = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentPicture();
		Bitmap bmp = FileManager.loadImgFromDir(uri);
		// origin is set even when loading fails, so a null here makes both turn buttons and the
		// save on back do nothing.
		origin = bmp;
		if(bmp != null) {
			img.setImageBitmap(FileManager.getResizedBitmap(origin, height, width));
		}

		//rotate picture to right button action
		rightRot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                if(origin == null)
                    return;
                //rotate 90 degrees to right
                angle += 90;
                uri = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentPicture();
				// Each click reloads and resizes the file, then applies the whole angle. For
				// example, two right clicks give 180, applied to a fresh copy, so turns never
				// build on an already turned bitmap.
				img.setImageBitmap(rotateBitmap(FileManager.getResizedBitmap(FileManager.loadImgFromDir(uri), height, width), angle));
                manageAngle();
			}
		});

		//rotate picture to left button action
		leftRot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(origin == null)
					return;
				//rotate 90 degrees to left
				angle -= 90;
				uri = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentPicture();
				// Same as the right turn with a negative step, so one left click shows the picture
				// at -90.
				img.setImageBitmap(rotateBitmap(FileManager.getResizedBitmap(FileManager.loadImgFromDir(uri), height, width), angle));
				manageAngle();
			}
		});

		//back button action
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//retour à la vue du stock
				FileManager imgManager = new FileManager();
				try {
					// Writes the unturned origin back to the same path, so any turn on screen is
					// dropped when leaving through back.
					if (origin != null)
						imgManager.saveImgInDir(origin, new File(uri));
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (origin != null) origin.recycle();

				((InventoryActivity) getActivity()).changeView(4);
			}
		});

		//validation 
		valid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // No drawable means nothing was shown, so the database and file are left as they
                // are.
                if(img.getDrawable() == null)
                    return;

                ImageDBAdapter imgDB = MainActivity.getManager().getImageAdapter();
                HesitationDBAdapter hesDB = MainActivity.getManager().getHesitationAdapter();
                HesitationImagesDBAdapter hesImgDB = MainActivity.getManager().getHesitationImageAdapter();
                imgDB.open();
                hesDB.open();
                hesImgDB.open();

                Cursor imgCur = imgDB.getImageByPath(uri);
                if(imgCur != null && imgCur.getCount() > 0){
                    long img_uid = imgCur.getLong(imgCur.getColumnIndex("uid"));
                    // The id, uid, path and type are kept; only the time value changes and the
                    // next field is set to 0.
                    imgDB.updateImage(imgCur.getLong(imgCur.getColumnIndex("id")), img_uid, DataManager.getCurrentTimeMillis(), 0, uri, imgCur.getInt(imgCur.getColumnIndex("type")));
                    // The link to the hesitation is looked up by the image row id.
                    Cursor cur = hesImgDB.getImageByImageId(imgCur.getLong(imgCur.getColumnIndex("id")));
                    if (cur != null && cur.getCount() > 0)
                        hesDB.refreshHesitation(cur.getLong(cur.getColumnIndex("hesitation_id")));
                    if (cur != null && !cur.isClosed()) cur.close();
                }
                if(imgCur != null && !imgCur.isClosed()) imgCur.close();

                imgDB.close();
                hesDB.close();
                hesImgDB.close();

				// The current picture is cleared here, but uri still holds the path used for the
				// rewrite below.
				MainActivity.getManager().getCurrent().getCurrentInv().setCurrentPicture("");
				
				// The bitmap saved is the one on screen, already resized and possibly turned, so
				// it replaces the stored file's content at that size.
				Bitmap bitmap = ((BitmapDrawable)img.getDrawable()).getBitmap();
				FileManager imgManager = new FileManager();
				try {
					File file = new File(uri);
					// The old file is deleted before saving so the new content is written under
					// the same path.
					if(file.exists())
						file.delete();
					imgManager.saveImgInDir(bitmap, new File(uri));
				} catch (IOException e) {
					e.printStackTrace();
				}
				bitmap.recycle();
				((InventoryActivity) getActivity()).changeView(4);
			}
		});
		
		//on affiche le dialogue de suppression si on appuie sur delete
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new DeletePictureDialog((InventoryActivity) getActivity(), uri).show();
			}
		});

		return v;
	}

	public void modified(){
		// Relabels back as a validate button, with the green background and the valid icon on its
		// left.
		back.setText(MainActivity.getManager().getAct().getResources().getString(R.string.validate));
		back.setBackgroundDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.green_button));
		back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.valid, 0, 0, 0);
	}
	
	//on supprime l'angle si c'est plus de tours
	public void manageAngle(){
		// Four right clicks reach 360, which is drawn first and then reset to 0; 360 and 0 show
		// the same picture.
		if(angle > 270 || angle < -270)
			angle = 0;
	}

	/**
	 * Builds a filtered copy turned about the origin; a turn of 90 or 270 swaps the width and
	 * height.
	 */
	public static Bitmap rotateBitmap(Bitmap bmp, float angle){
		Matrix matrix = new Matrix();

		matrix.postRotate(angle);

		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		return bmp;
	}
}
