package org.torvevan.eBSR.fragments;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.adapters.GridViewAdapter;
import org.torvevan.eBSR.containers.ImageItem;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.HesitationImagesDBAdapter;
import org.torvevan.eBSR.sql.ImageDBAdapter;
import org.torvevan.eBSR.sql.WarningDBAdapter;
import org.torvevan.eBSR.utils.FileManager;

/**
 * Fragment to display the pictures linked to a stock
 *
 */
public class PictureFragment extends Fragment {

	private GridView gridView;
	private GridViewAdapter adapter;
	private Button add, valid;
	private Stock stock;
	private ArrayList<String> shownPictures = new ArrayList<>();
    /**
     * This request code is matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 701;
    private String path, picId;

    public static boolean first = true;
	/**
	 * This request code is matched in onActivityResult to recognise the camera's result.
	 */
	int TAKE_PHOTO_CODE = 0;
	
	public static PictureFragment newInstance() {
		return new PictureFragment();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_picture, container, false);
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
			picId = savedInstanceState.getString("picId");
		}
		gridView = v.findViewById(R.id.gridView);
		add = v.findViewById(R.id.button_picture_add);
		valid = v.findViewById(R.id.button_picture_valid);

		stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();

		adapter = new GridViewAdapter(getActivity(), R.layout.picture_row_grid, getData(stock));
		gridView.setAdapter(adapter);
		// Lancement de l'affichage de l'image en taille originale
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// envoyer un path sur l'image allant etre affiche dans l'activite viewpic
				MainActivity.getManager().getCurrent().getCurrentInv().setCurrentPicture(shownPictures.get(position));

				((InventoryActivity) getActivity()).changeView(5);
			}
		});
		
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//add listener to camera
				if(checkPermissions())
					takePhoto();
				else
					requestPermissions();
			}
		});

		valid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((InventoryActivity) getActivity()).changeView(2);
			}
		});


		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", path);
		outState.putString("picId", picId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for TAKE_PHOTO_CODE is linked to a hesitation. A result code of
		// 0 (RESULT_CANCELED) removes the temporary file that takePhoto created.
		if (requestCode == TAKE_PHOTO_CODE && resultCode == getActivity().RESULT_OK) {
			Log.d("CameraDemo", "Pic saved");

            HesitationDBAdapter hesitationDB = MainActivity.getManager().getHesitationAdapter();
            HesitationImagesDBAdapter hesitationImgDB = MainActivity.getManager().getHesitationImageAdapter();
            ImageDBAdapter imageDB = MainActivity.getManager().getImageAdapter();
            WarningDBAdapter warningDB = MainActivity.getManager().getWarningAdapter();

            // open the db
            hesitationDB.open();
            hesitationImgDB.open();
            imageDB.open();
            warningDB.open();

            // find the hesitation of the stock, refresh it and link the new picture to it
            if(stock.getDbId() > 0){
                // we check if there is a warning linked to this stock (if the hesitation is already in the db
                Cursor cur = warningDB.getWarningByDbId(stock.getDbId());
                if(cur != null && cur.getCount() > 0) {
                    // The lookup cursor is read without a move call, so this relies on the adapter
                    // returning it already positioned on its first row.
                    long hesitation_id = cur.getLong(cur.getColumnIndex("hesitation_id"));
                    hesitationDB.refreshHesitation(hesitation_id);
                    // we move and rename pictures then
                    long currentTime = DataManager.getCurrentTimeMillis();
                    File file = new File(path);
                    // The final name depends only on the current time value. For example, a time of
                    // 1234 gives the directory path plus "1234.jpg".
                    String p = "" + FileManager.getDirPath(FileManager.PICTURE) + currentTime + ".jpg";
                    // This moves the camera's temporary file to its final name. Only p, never the
                    // temporary path, is stored in the database and in the stock.
                    file.renameTo(new File(p));
                    // create the image and link it to the hesitation
                    long id = imageDB.createImage(currentTime, currentTime, currentTime, p, ImageDBAdapter.TYPE_IMG_CREATED);
                    hesitationImgDB.createHesitationImage(hesitation_id, id);
                    // on ajoute l'image dans la liste des pictures
                    stock.getPictures().add(p);
                }
                if(!cur.isClosed()) cur.close();
            }else if(stock.getUid() > 0){
                Cursor cur = warningDB.getWarningByUid(stock.getUid());
                if(cur != null && cur.getCount() > 0) {
                    long hesitation_id = cur.getLong(cur.getColumnIndex("hesitation_id"));
                    hesitationDB.refreshHesitation(hesitation_id);

                    long currentTime = DataManager.getCurrentTimeMillis();
                    File file = new File(path);
                    String p = "" + FileManager.getDirPath(FileManager.PICTURE) + currentTime + ".jpg";
                    file.renameTo(new File(p));

                    long id = imageDB.createImage(currentTime, currentTime, currentTime, p, ImageDBAdapter.TYPE_IMG_CREATED);
                    hesitationImgDB.createHesitationImage(hesitation_id, id);

                    stock.getPictures().add(p);
                }
                if(!cur.isClosed()) cur.close();
            }else{
                // no db id nor uid, the hesitation is found by the stock reference
                Cursor cur = hesitationDB.getHesitationByRef(stock.getId());
                if(cur != null && cur.getCount() > 0) {
                    long hesitation_id = cur.getLong(cur.getColumnIndex("id"));
                    hesitationDB.refreshHesitation(hesitation_id);

                    long currentTime = DataManager.getCurrentTimeMillis();
                    File file = new File(path);
                    String p = "" + FileManager.getDirPath(FileManager.PICTURE) + currentTime + ".jpg";
                    file.renameTo(new File(p));

                    long id = imageDB.createImage(currentTime, currentTime, currentTime, p, ImageDBAdapter.TYPE_IMG_CREATED);
                    hesitationImgDB.createHesitationImage(hesitation_id, id);

                    stock.getPictures().add(p);
                }
                if(!cur.isClosed()) cur.close();
            }
            // close all dbs
            imageDB.close();
            hesitationImgDB.close();
            hesitationDB.close();
            warningDB.close();

			MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stock);
			// The adapter is rebuilt from scratch, so every picture is decoded again.
			adapter = new GridViewAdapter(getActivity(),
					R.layout.picture_row_grid, getData(stock));
			gridView.setAdapter(adapter);
		}else if(resultCode == 0){
            // This local path shadows the field and points to the same temporary file that
            // takePhoto created.
            String path = FileManager.getDirPath(FileManager.PICTURE) + picId;
            File pic = new File(path);
            pic.delete();

            MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stock);
            adapter = new GridViewAdapter(getActivity(), R.layout.picture_row_grid, getData(stock));
            gridView.setAdapter(adapter);
        }
	}

	/**
	 * Gerer les images de la grille
	 * @param stock stock courant
	 * @return l'arraylist contenant les images du stock
	 */
	private ArrayList<ImageItem> getData(Stock stock) {
		// Each picture is decoded from disk and scaled to 172 by 256. Files that cannot be opened
		// are skipped, so the result can be shorter than the stock's picture list.
		ArrayList<ImageItem> imageItems = new ArrayList<>();
		shownPictures = new ArrayList<>();
		for (int i = 0; i < stock.getPictures().size(); i++) 
		{ 
			
			try {
				FileInputStream fis = new FileInputStream(stock.getPictures().get(i));

				Bitmap bmp = BitmapFactory.decodeStream(new BufferedInputStream(fis));
				//redimensionner la photo
				imageItems.add(new ImageItem(FileManager.getResizedBitmap(bmp, 172, 256), ""));
				shownPictures.add(stock.getPictures().get(i));
				// Once the scaled bitmap has been added, the decoded full-size bitmap is no longer
				// needed and is recycled.
				bmp.recycle();
				fis.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageItems;
	}

	/**
	 * Lancer la camera, sauvegarde le path et recupere le resultat
	 */
	private void takePhoto(){
		// The temporary name is the stock id, then the day, then "_tmp.jpg". For example, id "A12"
		// and day 1234 give "A12_1234_tmp.jpg". onActivityResult rebuilds this path from picId on
		// cancel.
		picId = stock.getId() + "_" + DataManager.getCurrentTimeMillis() + "_tmp.jpg";
		String path = FileManager.getDirPath(FileManager.PICTURE) + picId;
		File file = new File(path);
		try {
			// The output file is created empty before the camera starts. An IOException here is
			// ignored and the capture still goes ahead.
			file.createNewFile();
		}catch (IOException e) {}

		Uri outputFileUri = Uri.fromFile(file);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// file uris are not allowed anymore, use the file provider
			Context context = getContext();
			Context applicationContext = context.getApplicationContext();
			String packageName = applicationContext.getPackageName();
			outputFileUri = FileProvider.getUriForFile(getContext(), packageName + ".provider", file);
		}

		// The path is kept in the field because onActivityResult needs it after the camera
		// returns.
		this.path = path;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, TAKE_PHOTO_CODE);
	}

    /**
     * Function to check if the app has the permission
     * @return true if camera permission
     */
    private boolean checkPermissions() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Runtime permissions exist from API 23 onward. Below that, the camera permission is
        // granted at install time.
        if (currentapiVersion >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                return false;
            else
                return true;
        }
        else {
            return true;
        }
    }

    /**
     * Function to get the permission you can check in the checkPermissions function
     */
    public void requestPermissions(){
        if (Build.VERSION.SDK_INT >= 23)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
    }

    /**
     * Function where we receive the result from android when asking for the permission with requestPermissions
     *
     * @param requestCode You choose it, it should be a public static final int
     * @param permissions Automaticly received by the main
     * @param grantResults Automaticly received by the main
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                // Only the first result is checked because only CAMERA is requested. If the
                // permission is denied, nothing happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
        }
    }
}
