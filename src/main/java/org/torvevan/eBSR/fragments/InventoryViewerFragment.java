/*
 * Shows the current event's inventory report and lets the user sign it and finish it. When the
 * view is created, a background task calls prepareRender behind a modal progress dialog and then
 * loads the report file into the WebView. Two buttons open CaptureSignature with request code 2
 * and a signature name built from the event title and the inventory type. The generate button
 * stops the activity's timer, updates assessments, marks the inventory finished in memory and in
 * the database, flags MainActivity and starts the after-inventory sync.
 */
package org.torvevan.eBSR.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.sql.InventoryDBAdapter;
import org.torvevan.eBSR.utils.CaptureSignature;

public class InventoryViewerFragment extends Fragment {

    public static InventoryViewerFragment newInstance(){
        return new InventoryViewerFragment();
    }

    /**
     * Read once, when the fragment object is created. The generate button and the report loading
     * use this captured event, while the signature buttons read getCurrent() again at each click.
     */
    final Event e = MainActivity.getManager().getCurrent();
    InventoryDBAdapter invA;
    String signature;
    private WebView webView;
    private PrepareReportTask reportTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_pdf, container, false);
        invA = MainActivity.getManager().getInventoryAdapter();
        final Button sigUser = view.findViewById(R.id.button_signature_user);
        final Button sigClient = view.findViewById(R.id.button_signature_client);
        Button generate = view.findViewById(R.id.button_generate);
        webView = view.findViewById(R.id.webView1);
        reportTask = new PrepareReportTask(getActivity());
        reportTask.execute();
        generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InventoryActivity)getActivity()).stopCountDownTimer();
                MainActivity.getManager().updateAssessments(e.getCurrentInv().getDbId());
                e.getCurrentInv().setFinished(true);
                // The adapter is opened around the single update and closed right after. The row
                // stores the finish time, the finished flag and the report's path.
                invA.open();
                invA.updateInventory(e.getCurrentInv().getDbId(), e.getCurrentInv().getUid(), DataManager.getCurrentTimeMillis(), 0L, true, e.getCurrentInv().getReport().getAbsolutePath(), 0);
                invA.close();
                MainActivity.setCurrent(true);
                MainActivity.getManager().getSyncManager().afterInventorySync((InventoryActivity)getActivity());
            }
        });
        sigClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent mainIntent = new Intent(getActivity(), CaptureSignature.class);
                Bundle b = new Bundle();
                // Type 0 gives an "input" name and type 1 an "output" name. For any other type the
                // signature field keeps its last value, which is null until one of these buttons
                // has set it.
                if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 0) {
                    signature = MainActivity.getManager().getCurrent().getTitle() + "_" + "input_client_signature";
                } else if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 1) {
                    signature = MainActivity.getManager().getCurrent().getTitle() + "_" + "output_client_signature";
                }
                b.putString("sign", signature);
                // The "client" extra tells CaptureSignature which side is signing. It is false in
                // the user button below.
                b.putBoolean("client", true);
                mainIntent.putExtras(b);
                getActivity().startActivityForResult(mainIntent, 2);
            }
        });
        sigUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent mainIntent = new Intent(getActivity(), CaptureSignature.class);
                Bundle b = new Bundle();
                if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 0) {
                    signature = MainActivity.getManager().getCurrent().getTitle() + "_" + "input_user_signature";
                } else if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 1) {
                    signature = MainActivity.getManager().getCurrent().getTitle() + "_" + "output_user_signature";
                }
                b.putString("sign", signature);
                b.putBoolean("client", false);
                mainIntent.putExtras(b);
                getActivity().startActivityForResult(mainIntent, 2);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Closes the progress dialog if the view is torn down while the report is still being
        // prepared, because the dialog belongs to the task and not to the view.
        if (reportTask != null && reportTask.pDialog.isShowing()) {
            reportTask.pDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Runs prepareRender off the UI thread, then loads the result on the UI thread in
     * onPostExecute.
     */
    private class PrepareReportTask extends AsyncTask<Void, Void, Void>
    {
        Context c;
        ProgressDialog pDialog;

        public PrepareReportTask(Context c) {
            this.c = c;
            pDialog=new ProgressDialog(c);
        }

        @Override
        protected void onPreExecute()
        {
            pDialog.setMessage(c.getResources().getString(R.string.report_loading));
            // The dialog cannot be dismissed by back or outside touches, so the user waits until
            // the report is ready.
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... v)
        {
            MainActivity.getManager().prepareRender(MainActivity.getManager().getCurrent());
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            pDialog.dismiss();
            Log.d("WV", "url: " + e.getCurrentInv().getReport().getAbsolutePath());
            // The report is loaded from its local file path with the file scheme.
            webView.loadUrl("file://" + "/" + e.getCurrentInv().getReport().getAbsolutePath());
        }
    }
}
