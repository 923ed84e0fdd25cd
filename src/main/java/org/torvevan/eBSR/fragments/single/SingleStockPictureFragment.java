/*
 * Shows the pictures linked to the current stock in a grid and lets the user add new ones with the
 * device camera. The add button checks the camera permission and either calls takePhoto or asks
 * for the permission, with onRequestPermissionsResult calling takePhoto once it is granted.
 * takePhoto creates an empty target file, remembers its path in a field and launches the camera.
 * onActivityResult reads that path back, appends it to the stock, stores an image row and its link
 * to the hesitation in the database, and rebuilds the grid. The grid is always rebuilt through
 * getData, which keeps shownPictures aligned with the grid positions used by the item click
 * handler.
 */
package org.torvevan.eBSR.fragments.single;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.SingleStockActivity;
import org.torvevan.eBSR.adapters.GridViewAdapter;
import org.torvevan.eBSR.containers.ImageItem;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.sql.HesitationImagesDBAdapter;
import org.torvevan.eBSR.sql.ImageDBAdapter;
import org.torvevan.eBSR.utils.FileManager;

/**
 * This fragment displays all pictures linked to a given stock.
 */
public class SingleStockPictureFragment extends Fragment {

    /**
     * Request code given to startActivityForResult and checked in onActivityResult to recognise
     * the camera result.
     */
    int TAKE_PHOTO_CODE = 0;
    private GridView gridView;
    private GridViewAdapter adapter;
    /**
     * Holds only the paths whose file could be opened, in grid order; it is cleared and refilled
     * by every getData call.
     */
    private final ArrayList<String> shownPictures = new ArrayList<>();
    private Button add;
    private Button valid;
    private Stock stock;
    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 701;

    public static boolean first = true;

    public static SingleStockPictureFragment newInstance() {
        return new SingleStockPictureFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        View myFragmentView = inflater.inflate(R.layout.fragment_picture, container, false);

        this.gridView = myFragmentView.findViewById(R.id.gridView);
        this.add = myFragmentView.findViewById(R.id.button_picture_add);
        this.valid = myFragmentView.findViewById(R.id.button_picture_valid);

        // The host activity must be a SingleStockActivity, or this cast throws ClassCastException;
        // the stock it returns is shared, so pictures added here are visible to the activity.
        this.stock = ((SingleStockActivity)getActivity()).getStock();
        // Grid items are built in the order of stock.getPictures(), and the click handler uses the
        // grid position as an index into the paths that getData could show.
        adapter = new GridViewAdapter(getActivity(), R.layout.picture_row_grid, getData(stock));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((SingleStockActivity)getActivity()).setCurrentPicture(shownPictures.get(position));
                ((SingleStockActivity)getActivity()).changeView(3);
            }
        });

        this.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Below Android M checkPermissions always returns true and the photo is taken
                    // at once; otherwise the system prompt appears and takePhoto runs later from
                    // onRequestPermissionsResult.
                    if(checkPermissions()){
                        takePhoto();
                    }else{
                        requestPermissions();
                    }
            }
        });

        this.valid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SingleStockActivity)getActivity()).changeView(1);
            }
        });
        return myFragmentView;
    }

    /**
     * Full path of the file most recently passed to the camera; takePhoto sets it and
     * onActivityResult reads it, so only the latest request is tracked.
     */
    private String path;
    private String picId;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TAKE_PHOTO_CODE && resultCode == Activity.RESULT_OK) {
            Log.d("CameraDemo", "Pic saved");
            // The path is added to the in-memory list first, so the getData call below includes
            // the new picture.
            stock.getPictures().add(path);

            HesitationImagesDBAdapter HISql = MainActivity.getManager().getHesitationImageAdapter();
            ImageDBAdapter ISql = MainActivity.getManager().getImageAdapter();
            HISql.open();
            ISql.open();
            // The hesitation id from the activity is the key that the new image is linked to.
            long stockId = ((SingleStockActivity) getActivity()).getHesitationId();
            long currentTime = DataManager.getCurrentTimeMillis();
            // The current time is passed for all three time arguments. The returned row id links
            // the image to the hesitation below.
            long pictureID = ISql.createImage(currentTime, currentTime, currentTime, path, ImageDBAdapter.TYPE_IMG_CREATED);
            // Links the hesitation to the image row just created, using the row id returned by
            // createImage.
            HISql.createHesitationImage(stockId, pictureID);
            ISql.close();
            HISql.close();

            // A new adapter is built instead of updating the old one, which also refreshes
            // shownPictures so clicks keep matching grid positions.
            this.adapter = new GridViewAdapter(getActivity(), R.layout.picture_row_grid, getData(stock));
            gridView.setAdapter(adapter);
        }else if(resultCode == Activity.RESULT_CANCELED){
            this.adapter = new GridViewAdapter(getActivity(), R.layout.picture_row_grid, getData(stock));
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Decodes every stored path into a bitmap for the grid. A path whose file cannot be opened is
     * skipped in both lists, so for pictures [a, b, c] with b missing the grid shows a and c and
     * shownPictures is [a, c]. BitmapFactory returns null for data it cannot decode, and that item
     * is still added.
     */
    private ArrayList<ImageItem> getData(Stock stock) {
        ArrayList<ImageItem> imageItems = new ArrayList<>();
        shownPictures.clear();
        for(int i = 0;i<stock.getPictures().size();i++){
            FileInputStream file;
            try{
            file = new FileInputStream(stock.getPictures().get(i));
            BufferedInputStream buf = new BufferedInputStream(file);

            Bitmap b = BitmapFactory.decodeStream(buf);
            imageItems.add(new ImageItem(b, "" ));
            shownPictures.add(stock.getPictures().get(i));
            // The stream is closed only after both lists are updated; an IOException here is
            // logged and the item stays in the lists.
            file.close();
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        return imageItems;
    }

    private void takePhoto(){
        // File name from stock id and current time, e.g. stock 12 at time 3 gives "12_3_tmp.jpg".
        picId = stock.getId()+"_"+ DataManager.getCurrentTimeMillis()+"_tmp.jpg";
        final String fullPath = FileManager.getDirPath(FileManager.PICTURE)+ picId;
        File file = new File(fullPath);
        try{
            // createNewFile returns false and leaves the file untouched when it already exists.
            file.createNewFile();
        }catch(IOException e){
        }
        Uri outputFileUri = Uri.fromFile(file);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            outputFileUri = FileProvider.getUriForFile(
                    this.getContext(),
                    this.getContext().getApplicationContext()
                            .getPackageName() + ".provider", file);
        } else {
            outputFileUri =  Uri.fromFile(file);
        }


        // Stored for onActivityResult, which adds it to the stock only if the camera reports
        // success.
        this.path = fullPath;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera app writes the full-size image to this URI instead of
        // returning a thumbnail in the result intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
    }

    private boolean checkPermissions() {
        // Runtime permissions exist only from Android M; on older versions the permission is
        // granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Calls the Fragment overload with an array and a request code, so the answer comes back to
     * this fragment's onRequestPermissionsResult.
     */
    public void requestPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch(requestCode){
            case MY_PERMISSIONS_REQUEST_CAMERA:
                // An empty result array means the request was interrupted. Only index 0 is checked
                // because only CAMERA is requested.
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    takePhoto();
                }
        }
    }
}
