/*
 * Shows a users list in a dialog owned by CaptureSignature, with a cancel button that closes it.
 * The adapter receives the CaptureSignature, the users_list layout, a new empty list and this
 * dialog.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import org.torvevan.eBSR.R;
import org.torvevan.eBSR.adapters.UsersListAdapter;
import org.torvevan.eBSR.utils.CaptureSignature;

public class UsersListDialog extends Dialog {
        private CaptureSignature signature;

        public UsersListDialog(CaptureSignature signature) {
            super(signature);
            // Requested in the constructor, ahead of setContentView in onCreate, as Android
            // requires for window features.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.signature = signature;
        }

        @Override
        protected void onCreate(Bundle savedInstance) {
            super.onCreate(savedInstance);
            
            setContentView(R.layout.users_list);
            ListView userList = findViewById(R.id.user_list_list);
            Button cancel = findViewById(R.id.user_list_cancel);

            // The same users_list layout used for the dialog is also passed as the adapter's
            // layout.
            userList.setAdapter(new UsersListAdapter(signature, R.layout.users_list, new ArrayList<>(), this));
            cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
            
        }
}
