package org.torvevan.eBSR.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.User;
import org.torvevan.eBSR.dialogs.UsersListDialog;
import org.torvevan.eBSR.sql.UserDBAdapter;
import org.torvevan.eBSR.utils.CaptureSignature;

/**
 * Lists users for the signature dialog. Tapping a row's details picks that user and closes the
 * dialog, and the delete button removes the user from the database and reloads the list.
 */
public class UsersListAdapter  extends ArrayAdapter<User> {

	public UsersListAdapter(CaptureSignature ctx, int textViewResourceId, List<User> users, UsersListDialog dial) {
		super(ctx, textViewResourceId, users);
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		signature = ctx;
		this.dial = dial;
		this.userList = users;
		// Field initializers run after super() and before this body, so userAdapter is already set
		// when fillUserList runs.
		fillUserList();
	}

	private List<User> userList;
	private LayoutInflater inflater;
	private CaptureSignature signature;
	private UsersListDialog dial;
	private UserDBAdapter userAdapter = MainActivity.getManager().getUserAdapter();


	/**
	 * Fill the user list from db
	 */
	private void fillUserList() {
		userAdapter.open();
		// The signature's isClient flag selects which users are loaded: clients or users.
		Cursor cursor = userAdapter.getUsers(signature.isClient()?UserDBAdapter.CLIENT:UserDBAdapter.USER);
		// A null cursor leaves the current list untouched.
		if (cursor != null){			
			// We clear the user list
			userList.clear();
			// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped
			// and the list ends up empty.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				// We add the contact that is referenced by the current tuple to the list
				userList.add(new User(
						cursor.getString(cursor.getColumnIndex("fname")),
						cursor.getString(cursor.getColumnIndex("lname")),
						cursor.getString(cursor.getColumnIndex("mail")),
						cursor.getLong(cursor.getColumnIndex("uid")),
						cursor.getInt(cursor.getColumnIndex("type_of"))));
				cursor.moveToNext();
			}
			// The displayed list is the same object filled here, so this notification is what
			// redraws it, including after a delete.
			notifyDataSetChanged();
			cursor.close();
		}
		userAdapter.close();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Init of the View
		View view = convertView;

		// Create the new row if convertView does not already hold a reusable View
		if (view == null) {
			view = inflater.inflate(R.layout.user_row, parent, false);
		}

		// Reads the shared userList directly, which is the same list the adapter holds.
		final User user = userList.get(position); // get the user

		// We get the pointers of the different fields needed
		RelativeLayout layout = view.findViewById(R.id.user_row_infos);
		TextView fname = view.findViewById(R.id.user_row_fname);
		TextView lname = view.findViewById(R.id.user_row_lname);
		TextView mail = view.findViewById(R.id.user_row_mail);
		ImageButton delBtn = view.findViewById(R.id.user_row_delete);

		// Then we put values into it
		fname.setText(user.getFname()+" ");
		lname.setText(user.getLname());
		mail.setText(user.getMail());
		
		// Set onTouch reaction on the user's infos
		layout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				signature.setUser(user);
				dial.dismiss();
			}
		});

		// Add a listener on the delete button
		delBtn.setOnClickListener(new View.OnClickListener() {

			// After a delete the list is rebuilt from the database rather than edited in memory.
			public void onClick(View arg0) {
				// We delete the user
				userAdapter.open();
				userAdapter.deleteUser(user.getUid());
				userAdapter.close();
				// We refresh the user list
				fillUserList();
			}
		});

		return view;
	}

}
