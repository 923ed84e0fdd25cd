package org.torvevan.eBSR.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Comment;
import org.torvevan.eBSR.dialogs.CommentsDialog;
import org.torvevan.eBSR.sql.CommentDBAdapter;

/**
 * Custom CommentsListAdapter used to display comments in lists
 */
public class CommentsListAdapter extends ArrayAdapter<Comment> {
    private Context _context; //Activity context reference
    private List<Comment> _comments; //A list of comments
    private CommentDBAdapter _commentDBAdapter = MainActivity.getManager().getCommentAdapter(); //Handler of the comments local database
    private EditText _comment; //Comment attribute of the Stock object under construction
    private CommentsDialog _dial; //CommentsDialog reference
    /**
     * Constructor of the CommentsListAdapter.
     * @param context Activity context reference
     * @param layoutId Resource id of the XML layout file of a row
     * @param comments List of comment objects related to this list
     * @param comment EditText linked to the comment widget section of the StockCreationDialog
     * @param dial CommentsDialog reference
     */
    public CommentsListAdapter(Context context, int layoutId, List<Comment> comments, final EditText comment, final CommentsDialog dial) {
        super(context, layoutId, comments);
        _context = context;
        _comments = comments;
        // fillList clears the caller's list and refills it from the database, so any comments
        // passed in are replaced.
        fillList();
        _comment = comment;
        _dial = dial;
    }

    /**
     * Reloads the list of comments from the local database.
     */
    public void fillList() {
        _commentDBAdapter.open();
        Cursor c = _commentDBAdapter.getComments();
        // When the cursor is null, the list keeps its current contents.
        if (c != null) {
            _comments.clear();
            // On an empty cursor isAfterLast() is true right away, so the loop adds nothing and
            // the list ends up empty.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                _comments.add(new Comment(c.getString(c.getColumnIndex("text")),c.getLong(c.getColumnIndex("uid"))));
                c.moveToNext();
            }
            c.close();
            notifyDataSetChanged();
        }
        _commentDBAdapter.close();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final Comment comment;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.comment_row, parent, false);
        }
        comment = _comments.get(position);
        TextView layRow = rowView.findViewById(R.id.comment_row_text);
        ImageButton delete = rowView.findViewById(R.id.comment_row_delete);

        // Texts of 20 or more characters show their first 20 characters plus "...", e.g. a
        // 25-character comment shows 20 characters and "...".
        if (comment.getText().length() < 20) layRow.setText(comment.getText());
        else layRow.setText(comment.getText().substring(0, 20) + "...");


        layRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String commentText = _comment.getText().toString();
                // Keeps a single space between comments. "" gives "text ", "abc " gives "abc text
                // ", and "abc" gives "abc text ".
                if (commentText.length() == 0 || commentText.endsWith(" ")) { commentText += comment.getText() + " "; }
                else commentText += " " + comment.getText() + " " ;

                _comment.setText(commentText);
                // Moves the cursor to the end so the user can keep typing after the inserted text.
                _comment.setSelection(_comment.length());
                // Each pick records one usage of the chosen comment.
                _commentDBAdapter.addUsage(comment.getUid());
                _commentDBAdapter.close();
                _dial.dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _commentDBAdapter.deleteComment(comment.getUid());
                _commentDBAdapter.close();
                // The list is reloaded from the database so the deleted row disappears.
                fillList();
            }
        });
        return rowView;
    }
}
