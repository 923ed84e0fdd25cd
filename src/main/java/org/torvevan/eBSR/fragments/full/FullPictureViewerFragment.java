/*
 * Shows the current inventory picture full screen and lets the user turn it in 90-degree steps,
 * then either keep the edited view or leave the file as it was. onCreateView reads the picture
 * path from the shared manager, loads the file, keeps the unscaled bitmap in origin and shows a
 * resized copy. The rotate buttons reload and turn that file on each press. Back writes origin to
 * the path and recycles it. Valid refreshes the picture's database rows and then overwrites the
 * file with the displayed bitmap, and delete hands the path to a dialog.
 */
package org.torvevan.eBSR.fragments.full;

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
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.StockActivity;
import org.torvevan.eBSR.containers.DeletePictureFullDialog;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.HesitationImagesDBAdapter;
import org.torvevan.eBSR.sql.ImageDBAdapter;
import org.torvevan.eBSR.utils.FileManager;

public class FullPictureViewerFragment extends Fragment {

	/*
	 * Elements
	 */
	private Button back;
	private Button delete;
	private Button valid;
	private ImageButton leftRot;
	private ImageButton rightRot;
	private ImageView img;
	/**
	 * Unscaled bitmap as loaded in onCreateView; being static, it is shared by every instance of
	 * this fragment, and the back button recycles it.
	 */
	private static Bitmap origin;
	
	/*
	 * Display size and rotation
	 */
	
	private int width = 800;
	private int height = 556;
	/**
	 * Total rotation in degrees from the file's own orientation, kept between -270 and 270 by
	 * manageAngle; each rotate press draws the file turned by this whole amount, not by one extra
	 * step.
	 */
	private int angle = 0;
	
	/*
	 * Path
	 */
	
	private String uri;
	
	/**
	 * Create a new instance of the picture viewer fragment.
	 * 
	 * @return the new fragment
	 */

	public static FullPictureViewerFragment newInstance() {

		FullPictureViewerFragment f = new FullPictureViewerFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pic_viewer, container,
				false);

		back = v.findViewById(R.id.pic_back_button);
		delete = v.findViewById(R.id.pic_delete_button);
		valid = v.findViewById(R.id.pic_valid_button);
		leftRot = v.findViewById(R.id.pic_lrotate_button);
		rightRot = v.findViewById(R.id.pic_rrotate_button);
		img = v.findViewById(R.id.pic_view);

		uri = MainActivity.getManager().getCurrent().getCurrentInv()
				.getCurrentPicture();

		Bitmap source = FileManager.loadImgFromDir(uri);

		// If loading fails, the view stays empty and origin is null.
		origin = source;
		if (source != null) {
			final Bitmap resized = FileManager.getResizedBitmap(source, height,
					width);
			img.setImageBitmap(resized);
		}

		rightRot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The file is reloaded on every press, so turning the fresh copy by the running
				// angle gives the right view, e.g. two presses draw the file at 180.
				angle += 90;
				uri = MainActivity.getManager().getCurrent().getCurrentInv()
						.getCurrentPicture();

				Bitmap source = FileManager.loadImgFromDir(uri);
				// On a failed load the step is undone, so angle still matches what is on screen.
				if (source == null) {
					angle -= 90;
					return;
				}

				img.setImageBitmap(rotateBitmap(
						FileManager.getResizedBitmap(source, height, width),
						angle));
				manageAngle();
			}
		});

		leftRot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				angle -= 90;
				uri = MainActivity.getManager().getCurrent().getCurrentInv()
						.getCurrentPicture();

				Bitmap source = FileManager.loadImgFromDir(uri);
				if (source == null) {
					angle += 90;
					return;
				}

				img.setImageBitmap(rotateBitmap(
						FileManager.getResizedBitmap(source, height, width),
						angle));
				manageAngle();
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FileManager manager = new FileManager();
				// The isRecycled check stops a second press, or a press after another instance
				// recycled the shared bitmap, from saving a recycled bitmap.
				if (origin != null && !origin.isRecycled()) {
					try {
						manager.saveImgInDir(origin, new File(uri));
					} catch (IOException e) {
						e.printStackTrace();
					}

					origin.recycle();
				}
				((StockActivity) getActivity()).changeView(3);
			}
		});

		valid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (img.getDrawable() == null)
					return;

				ImageDBAdapter imageAdp = MainActivity.getManager()
						.getImageAdapter();

				HesitationDBAdapter hesitAdp = MainActivity.getManager()
						.getHesitationAdapter();

				HesitationImagesDBAdapter hiAdp = MainActivity.getManager()
						.getHesitationImageAdapter();

				imageAdp.open();
				hesitAdp.open();
				hiAdp.open();
				// The row is found by file path; when none exists, the file is still saved below.
				Cursor image = imageAdp.getImageByPath(uri);
				if (image != null && image.getCount() > 0) {
					long uid = image.getLong(image.getColumnIndex("uid"));
					// Rewrites the row with the current time and 0. The id, uid, path and type are
					// kept from the existing row.
					imageAdp.updateImage(
							image.getLong(image
									.getColumnIndex("id")),
							uid,
							DataManager.getCurrentTimeMillis(),
							0,
							uri,
							image.getInt(image
									.getColumnIndex("type")));

					// The image id leads to its link row, whose hesitation_id names the hesitation
					// to refresh.
					Cursor hianswer = hiAdp.getImageByImageId(image.getLong(image.getColumnIndex("id")));
					if (hianswer != null && hianswer.getCount() > 0) {
						long hid = hianswer
								.getLong(hianswer
										.getColumnIndex("hesitation_id"));

						hesitAdp.refreshHesitation(hid);
					}
					
					if(hianswer != null && !hianswer.isClosed()){
						hianswer.close();
					}
				}

				if (image != null && !image.isClosed()) {
					image.close();
				}

				imageAdp.close();
				hesitAdp.close();
				hiAdp.close();

				// Cleared before leaving, so later reads of the current picture get an empty path.
				MainActivity.getManager().getCurrent().getCurrentInv()
						.setCurrentPicture("");
				FileManager manager = new FileManager();
				// The file is replaced with the displayed bitmap, which is the resized and
				// possibly rotated copy rather than origin.
				Bitmap bmp = ((BitmapDrawable) img.getDrawable()).getBitmap();

				try {
					File f = new File(uri);

					if (f.exists()) {
						f.delete();
					}
					manager.saveImgInDir(bmp, new File(uri));
				} catch (IOException e) {
					e.printStackTrace();
				}

				bmp.recycle();
				((StockActivity) getActivity()).changeView(3);

			}
		});

		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeletePictureFullDialog del = new DeletePictureFullDialog(
						(StockActivity) getActivity(), uri);
				del.show();

			}
		});

		return v;
	}

	public void manageAngle() {
		// A full turn in either direction resets to 0, e.g. 270 + 90 = 360 becomes 0, which draws
		// the same as 360.
		if (angle > 270 || angle < -270) {
			angle = 0;
		}
	}

	/**
	 * Returns a new bitmap covering all of source, turned by angle degrees with filtering; for 90
	 * or 270 its width and height swap.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

}
