package org.torvevan.eBSR.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;

/**
 * Tells the user that this application's version differs from the server's.
 */
public class VersionDialog extends Dialog implements android.view.View.OnClickListener {

    public Button close;

    public VersionDialog(MainActivity a) {
        super(a);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.version_dialog);

        close = findViewById(R.id.version_close);
        close.setOnClickListener(this);
    }

    public void show() {
        super.show();
        Window window = getWindow();
        window.setLayout((int)(0.7 * DataManager.getScreenWidth()), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

}
