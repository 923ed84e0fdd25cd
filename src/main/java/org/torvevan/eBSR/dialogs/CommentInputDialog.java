/*
 * Collects the text of a new saved comment. On the valid button, the text is stored through the
 * comment database adapter, the list adapter passed in is asked to refill, and the dialog closes.
 * An empty text writes nothing and leaves the dialog open.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.adapters.CommentsListAdapter;
import org.torvevan.eBSR.sql.CommentDBAdapter;

public class CommentInputDialog extends Dialog {

    private EditText commentText;
    private EditText commentTitle;
    private Button valid;
    private CommentDBAdapter commentDBAdapter;
    private CommentsListAdapter adapter;

    public CommentInputDialog(Context context, CommentsListAdapter adapter) {
        super(context);
        setTitle(R.string.new_saved_comment);
        // The database adapter is fetched once at construction and then opened and closed around
        // each save.
        DataManager manager = MainActivity.getManager();
        commentDBAdapter = manager.getCommentAdapter();
        this.adapter = adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_input);
        commentText = findViewById(R.id.comment_input_text);
        valid = findViewById(R.id.comment_input_valid);
        valid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String body = commentText.getText().toString();
                // Only an exact empty string is refused; text made only of spaces is still saved.
                if (!body.isEmpty()) {
                    commentDBAdapter.open();
                    commentDBAdapter.addNewComment(body);
                    commentDBAdapter.close();
                    // Called only after the row is written and the adapter closed, then the dialog
                    // dismisses itself.
                    adapter.fillList();
                    dismiss();
                }
            }
        });
    }
}
