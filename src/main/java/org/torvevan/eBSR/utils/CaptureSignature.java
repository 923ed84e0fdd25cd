package org.torvevan.eBSR.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.Organizer;
import org.torvevan.eBSR.containers.User;
import org.torvevan.eBSR.dialogs.UsersListDialog;
import org.torvevan.eBSR.sql.UserDBAdapter;

/**
 * Lets a signer draw a signature and give a first name, last name and mail, or pick a saved
 * signer. The extra "sign" is the base name of the file and "client" tells a client from the
 * staff. The signature is saved as a PNG in the signatures folder: the staff's name ends with
 * "_user.png", client n's name holds "_client_n.png" once, n being its index in the event's
 * organizer list.
 */
public class CaptureSignature extends Activity {

    private String sign;
    private boolean client;
    private SignatureView signaturePad;
    private EditText fname;
    private EditText lname;
    private EditText mail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_signature);

        Bundle extras = getIntent().getExtras();
        sign = extras.getString("sign");
        client = extras.getBoolean("client");

        signaturePad = findViewById(R.id.signature_pad);
        fname = findViewById(R.id.signature_fname);
        lname = findViewById(R.id.signature_lname);
        mail = findViewById(R.id.signature_mail);
        Button clear = findViewById(R.id.signature_clear);
        Button users = findViewById(R.id.signature_users);
        Button save = findViewById(R.id.signature_save);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        users.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UsersListDialog(CaptureSignature.this).show();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report prints the first letter of the names, so all fields are needed.
                if (fname.getText().toString().isEmpty() || lname.getText().toString().isEmpty() || mail.getText().toString().isEmpty()) {
                    Toast.makeText(CaptureSignature.this, getResources().getString(R.string.fill_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                save();
            }
        });
    }

    /**
     * Writes the signature, records it in the manager and stores the signer. A new client is
     * added to the current event's organizers.
     */
    private void save() {
        Event event = MainActivity.getManager().getCurrent();
        String path;
        if (client) {
            // The "sign" extra of a client already holds "_client_", which must appear only once.
            int index = event.getOrganizerData().size();
            path = FileManager.getDirPath(FileManager.SIGNATURE) + sign.replace("_client_", "_") + "_client_" + index + ".png";
        } else {
            path = FileManager.getDirPath(FileManager.SIGNATURE) + sign + "_user.png";
        }
        try {
            FileOutputStream fos = new FileOutputStream(path);
            signaturePad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        if (client) {
            Organizer org = new Organizer();
            org.setFname(fname.getText().toString());
            org.setLname(lname.getText().toString());
            org.setMail(mail.getText().toString());
            org.setInventoryId(event.getCurrentInv().getUid());
            event.getOrganizerData().add(org);
            MainActivity.getManager().setClientSignature(path);
        } else {
            MainActivity.getManager().setUserSignature(path);
        }

        // A signer whose mail is already saved is not added again.
        UserDBAdapter userAdapter = MainActivity.getManager().getUserAdapter();
        userAdapter.open();
        userAdapter.addNewUser(fname.getText().toString(), lname.getText().toString(), mail.getText().toString(), client ? UserDBAdapter.CLIENT : UserDBAdapter.USER);
        userAdapter.close();

        setResult(RESULT_OK);
        finish();
    }

    public boolean isClient() {
        return client;
    }

    /**
     * Fills the signer's fields with a saved user.
     */
    public void setUser(User user) {
        fname.setText(user.getFname());
        lname.setText(user.getLname());
        mail.setText(user.getMail());
    }

    /**
     * Drawing area: each finger stroke is added to the path.
     */
    public static class SignatureView extends View {

        private Path path = new Path();
        private Paint paint = new Paint();

        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    break;
            }
            invalidate();
            return true;
        }

        public void clear() {
            path.reset();
            invalidate();
        }

        /**
         * @return the signature drawn on a white background
         */
        public Bitmap getBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            draw(canvas);
            return bitmap;
        }
    }
}
