/*
 * Shows the saved comments in a list whose adapter starts from an empty array and receives the
 * target text field and this dialog. The add button opens a CommentInputDialog that shares the
 * same adapter, so a saved comment refills this list. The back button only closes the dialog.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.torvevan.eBSR.R;
import org.torvevan.eBSR.adapters.CommentsListAdapter;

public class CommentsDialog extends Dialog {

    Button add;
    Button back;
    ListView commentsList;
    CommentsListAdapter commentsListAdapter;

    Activity activity;
    EditText comment;

    public CommentsDialog(Activity activity, EditText comment) {
        super(activity);
        setTitle(R.string.preset_comment);
        this.activity = activity;
        this.comment = comment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_dialog);
        add = findViewById(R.id.comment_dialog_add);
        back = findViewById(R.id.comment_dialog_back);
        commentsList = findViewById(R.id.comment_dialog_list);
        // Built in onCreate after the views are found. It is the same object the add button later
        // hands to each CommentInputDialog.
        commentsListAdapter = new CommentsListAdapter(activity, R.layout.comments_dialog, new ArrayList<>(), comment, CommentsDialog.this);
        commentsList.setAdapter(commentsListAdapter);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new input dialog is created on every tap, each tied to this list's adapter.
                CommentInputDialog d = new CommentInputDialog(activity, commentsListAdapter);
                d.show();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentsDialog.this.dismiss();
            }
        });
    }
}
