/*
 * Shows the current stock's pictures as resized thumbnails in a grid and lets the user add
 * pictures with the camera app. The add button checks the camera permission and asks for it when
 * missing; takePhoto then creates an empty file and hands its URI to the camera. When the camera
 * returns, onActivityResult appends the path to the stock, records an image row linked to the
 * stock's hesitation when one exists, and rebuilds the grid. getData fills shownPictures in step
 * with the grid, so a tap opens the matching picture.
 */
package org.torvevan.eBSR.fragments.full;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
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
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.StockActivity;
import org.torvevan.eBSR.adapters.GridViewAdapter;
import org.torvevan.eBSR.containers.ImageItem;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.HesitationImagesDBAdapter;
import org.torvevan.eBSR.sql.ImageDBAdapter;
import org.torvevan.eBSR.utils.FileManager;

public class FullPictureFragment extends Fragment
{
   /**
    * Request code matched in onRequestPermissionsResult.
    */
   private static final int MY_PERMISSIONS_REQUEST_CAMERA = 701;

   public static boolean first = true;
   private GridView    gridView;
   private GridViewAdapter adapter;
   private Button      add;
   private Button      valid;
   private Stock       stock;
   private String      picId;
   private String      path;
   /**
    * Paths of the pictures actually shown, in grid order; getData replaces it with a new list on
    * each call.
    */
   private ArrayList<String> shownPictures = new ArrayList<>();
   /**
    * Request code for the camera activity, matched in onActivityResult.
    */
   int TAKE_PHOTO_CODE = 0;

   /**
    * Methode statique permettant la creation du {@link Fragment} lie a cette
    * classe.
    *
    * @return Un objet de type {@link Fragment} propre a cette classe.
    */
   public static FullPictureFragment newInstance()
   {
      return new FullPictureFragment();
   }

   /**
    * Methode executee au moment de la creation graphique du {@link Fragment}
    * associe et rendu a l'utilisateur.
    *
    * @return La vue generee a partir de la composition des differents
    * composants de cette vue.
    */
   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState)
   {
      View root = inflater.inflate(R.layout.fragment_picture, container, false);
      // Restores the path of a photo started before the fragment was recreated, so
      // onActivityResult can still add it.
      if(savedInstanceState != null)
      {
         path = savedInstanceState.getString("path");
      }

      gridView = root.findViewById(R.id.gridView);
      add = root.findViewById(R.id.button_picture_add);
      valid = root.findViewById(R.id.button_picture_valid);

      stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();

      adapter = new GridViewAdapter(getActivity(), R.layout.picture_row_grid, getData(stock));
      gridView.setAdapter(adapter);

      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position, long id)
         {
            // The grid position is an index into shownPictures, which getData fills with the
            // path of each item it yields, in the same order.
            MainActivity.getManager().getCurrent().getCurrentInv().setCurrentPicture(shownPictures.get(position));
            ((StockActivity) getActivity()).changeView(4);
         }
      });

      add.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Before Android M checkPermissions always returns true, so requestPermissions is
            // reached only where runtime permissions exist.
            if(checkPermissions() == true)
            {
               takePhoto();
            }
            else
            {
               requestPermissions();
            }
         }
      });

      valid.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            ((StockActivity) getActivity()).changeView(1);
         }
      });

      return root;
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Saves the pending photo path; onCreateView reads it back under the same key.
      outState.putString("path", path);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      if (requestCode == TAKE_PHOTO_CODE && resultCode == Activity.RESULT_OK)
      {
         Log.d("CameraDemo", "Pic saved");
         // The path is added to the stock in memory only on a successful capture; a cancel leaves
         // the list unchanged.
         stock.getPictures().add(path);

         // Enregistrement dans la base de donnees
         HesitationDBAdapter hesitationDBAdapter = MainActivity.getManager().getHesitationAdapter();
         HesitationImagesDBAdapter hesitationImageDBAdapter = MainActivity.getManager().getHesitationImageAdapter();
         ImageDBAdapter imageDBAdapter = MainActivity.getManager().getImageAdapter();
         hesitationDBAdapter.open();
         hesitationImageDBAdapter.open();
         imageDBAdapter.open();
         // Image rows are linked to the hesitation found by the stock id; without one, the picture
         // is kept only in the stock's list.
         Cursor hesitationCursor = hesitationDBAdapter.getHesitationByRef(stock.getId());

         if(hesitationCursor != null && hesitationCursor.getCount() > 0)
         {
            long currentHesitation = hesitationCursor.getLong(hesitationCursor.getColumnIndex("id"));
            long longDate = DataManager.getCurrentTimeMillis();

            // createImage gets the current time for all three time values and the new file path,
            // and its result is passed with the hesitation id to createHesitationImage.
            hesitationImageDBAdapter.createHesitationImage(currentHesitation, imageDBAdapter.createImage(longDate, longDate, longDate, path, ImageDBAdapter.TYPE_IMG_CREATED));
         }

         if (hesitationCursor != null && !hesitationCursor.isClosed())
         {
            hesitationCursor.close();
         }

         // Adapters are closed in the reverse order of opening, after the cursor.
         imageDBAdapter.close();
         hesitationImageDBAdapter.close();
         hesitationDBAdapter.close();

         // Both the success and cancel branches store the stock back as current and rebuild the
         // grid adapter, which also refreshes shownPictures; any other result code changes
         // nothing.
         MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stock);
         adapter = new GridViewAdapter(getActivity(), R.layout.picture_row_grid, getData(stock));
         gridView.setAdapter(adapter);
      }
      else if (resultCode == Activity.RESULT_CANCELED)
      {
         MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stock);
         adapter = new GridViewAdapter(getActivity(), R.layout.picture_row_grid, getData(stock));
         gridView.setAdapter(adapter);
      }
   }

   private ArrayList<ImageItem> getData(Stock stock)
   {
      final ArrayList<ImageItem> imageItems = new ArrayList<>();
      final ArrayList<String> paths = new ArrayList<>();


      // A picture whose file cannot be opened is skipped and its path is not recorded, so paths
      // and imageItems keep the same length and order.
      for(int i = 0; i < stock.getPictures().size(); i++)
      {
         try
         {
            FileInputStream fis = new FileInputStream(stock.getPictures().get(i));
            Bitmap bit = BitmapFactory.decodeStream(new BufferedInputStream(fis));
            try
            {
               fis.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
            // Each thumbnail is resized through FileManager to 172 by 256 with an empty title, and
            // the full bitmap is recycled once the thumbnail exists.
            imageItems.add(new ImageItem(FileManager.getResizedBitmap(bit, 172, 256), ""));
            paths.add(stock.getPictures().get(i));
            bit.recycle();
         }
         catch(FileNotFoundException e)
         {
            e.printStackTrace();
         }
      }
      shownPictures = paths;
      return imageItems;
   }

   private void takePhoto()
   {
      // The name is the stock id, the current time value and "_tmp"; for stock 42 that gives
      // "42_<time>_tmp.jpg" in getDirPath(FileManager.PICTURE).
      picId = stock.getId() + "_" + DataManager.getCurrentTimeMillis() + "_tmp" + ".jpg";
      String temp = FileManager.getDirPath(FileManager.PICTURE);
      String filestring = temp + picId;

      File file = new File(filestring);

      try
      {
         // An IOException here is ignored, and the camera is launched with the URI regardless.
         file.createNewFile();
      }
      catch (IOException e)
      {
      }

      Uri outputFileUri = Uri.fromFile(file);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      {
         // file uris are not allowed anymore, use the file provider
         outputFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
      }
      // Set before launching so onActivityResult can add this path when the camera reports
      // success.
      path = filestring;

      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // EXTRA_OUTPUT makes the camera write the full picture into the prepared file instead of
      // returning a thumbnail in the result intent.
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
      startActivityForResult(takePictureIntent, TAKE_PHOTO_CODE);
   }

   private boolean checkPermissions()
   {
      // Below Android M, permissions are granted at install time, so the check passes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
         if(cameraPermission != PackageManager.PERMISSION_GRANTED)
         {
            return false;
         }
         else
         {
            return true;
         }
      }
      else
      {
         return true;
      }
   }

   public void requestPermissions()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         // Uses the Fragment overload, so the answer comes back to onRequestPermissionsResult in
         // this class.
         requestPermissions(new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch(requestCode)
      {
         case MY_PERMISSIONS_REQUEST_CAMERA:
         {
            // Only the first result is checked because only CAMERA is requested; on grant the
            // photo starts at once, and a refusal does nothing.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               takePhoto();
            }
         }
      }
   }
}
