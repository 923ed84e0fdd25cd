/*
 * Shows the picture selected in the host activity and lets the user rotate it in 90 degree steps,
 * then save the rotated copy over the same file. Each rotate click reloads the file, resizes it
 * and applies the whole accumulated angle, so repeated clicks never resample an already rotated
 * bitmap. The validate button writes the displayed bitmap to the picture's path and switches to
 * view 2, while back switches to view 2 without writing.
 */
package org.torvevan.eBSR.fragments.single;

import android.app.Fragment;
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

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.SingleStockActivity;
import org.torvevan.eBSR.utils.FileManager;

public class SingleStockPictureViewerFragment extends Fragment {

    private String uri;
    private Button back;
    private Button delete;
    private Button valid;
    private ImageButton leftRot;
    private ImageButton rightRot;
    private ImageView img;
    /**
     * Target size passed to getResizedBitmap, in the order height then width.
     */
    private int width = 800;
    private int height = 556;
    /**
     * Accumulated rotation in degrees, changed by 90 per click and reset to 0 by manageAngle once
     * it passes 270 or -270.
     */
    private int angle = 0;

    public static SingleStockPictureViewerFragment newInstance() {
        return new SingleStockPictureViewerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.fragment_pic_viewer, container, false);
        this.back = myFragmentView.findViewById(R.id.pic_back_button);
        this.valid = myFragmentView.findViewById(R.id.pic_valid_button);
        this.leftRot = myFragmentView.findViewById(R.id.pic_lrotate_button);
        this.rightRot = myFragmentView.findViewById(R.id.pic_rrotate_button);
        this.img = myFragmentView.findViewById(R.id.pic_view);

        uri = ((SingleStockActivity)getActivity()).getCurrentPicture();
        // When the loader returns null nothing is displayed, and validate then returns early
        // because the ImageView has no drawable.
        Bitmap b = FileManager.loadImgFromDir(uri);
        if(b!=null) {
            img.setImageBitmap(FileManager.getResizedBitmap(b, height, width));
        }

        this.rightRot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The angle changes before the file is loaded, so the change is kept even when the
                // load returns null below.
                angle += 90;
                uri = ((SingleStockActivity)getActivity()).getCurrentPicture();
                Bitmap b = FileManager.loadImgFromDir(uri);
                if(b==null)
                    return;
                img.setImageBitmap(rotateBitmap(FileManager.getResizedBitmap(b, height, width), angle));
                // Runs after display: from 270 a right click shows the image at 360 degrees, which
                // looks the same as 0, and then resets angle to 0.
                manageAngle();
            }
        });

        this.leftRot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                angle -= 90;
                uri = ((SingleStockActivity)getActivity()).getCurrentPicture();
                Bitmap b = FileManager.loadImgFromDir(uri);
                if(b==null)
                    return;
                img.setImageBitmap(rotateBitmap(FileManager.getResizedBitmap(b, height, width), angle));
                manageAngle();
            }
        });

        this.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SingleStockActivity) getActivity()).changeView(2);
            }
        });

        this.valid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(img.getDrawable()==null)
                    return;
                // The saved bitmap is the displayed one, already resized and rotated, so the file
                // gets those pixels and not the original ones.
                Bitmap img1 = ((BitmapDrawable)img.getDrawable()).getBitmap();
                FileManager fm = new FileManager();
                try {
                    fm.saveImgInDir(img1, new File(uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a write error the view stays open and the bitmap is not recycled.
                    return;
                }
                // The bitmap is recycled only after a successful write, just before leaving this
                // view.
                img1.recycle();
                ((SingleStockActivity) getActivity()).changeView(2);
            }
        });
        return myFragmentView;
    }

    public void modified(){
        // Turns the back button into a green validate button with a check icon, reading resources
        // through the manager's activity.
        this.back.setText(MainActivity.getManager().getAct().getResources().getString(R.string.validate));
        this.back.setBackgroundDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.green_button));
        this.back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.valid, 0, 0,0);
    }

    public void manageAngle(){
        // Only values of 360 or -360 can reach this test after a single 90 degree step, so both
        // wrap back to 0.
        if(angle>270 || angle <-270)
            angle=0;
    }

    /**
     * Uses a rotation matrix with filtering on; for 90 or 270 degrees the width and height of the
     * result are swapped.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
    }
}
