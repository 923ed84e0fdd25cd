/*
 * Builds the login screen: it shows the app version and a flag for the stored locale, and keeps
 * two icons (network enabled, internet reachable) up to date from an RxManager stream and on every
 * onResume. The connect button first checks the storage permissions, which are only checked on API
 * 23 and above. If they are missing it requests them, and onRequestPermissionsResult calls
 * connect() again once they are granted. connect() and EmptyTheBaseDialog both check the fields
 * and the network, store the credentials as "user:password" through setConnectionData, and start
 * the sync connection with false or true. mCompositeDisposable must be created in onCreate before
 * onCreateView subscribes into it, and onDestroy disposes it.
 */
package org.torvevan.eBSR.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.utils.RxManager;

public class LoginFragment extends Fragment {
    /**
     * Request code passed by requestPermissions(); it must equal the case label in
     * onRequestPermissionsResult, or a grant never leads on to connect().
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE = 909 ;

    /**
     * Application context taken in onCreateView and used for toasts and string lookups.
     * EmptyTheBaseDialog reaches it as LoginFragment.this.context because its own field of the
     * same name hides it.
     */
    Context context ;

    LoginFragment loginFragment;
    EditText user;
    EditText pwd;
    TextView lang;
    Button quit;
    Button connect;
    Button emptyBase;
    TextView versionName;
    ImageView flag;
    ImageView wifiIv ;
    ImageView internetIv ;

    /**
     * Holds the network-state subscription from listenNetworkState until onDestroy disposes it.
     */
    private CompositeDisposable mCompositeDisposable;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateView runs, since listenNetworkState adds to it there.
        mCompositeDisposable = new CompositeDisposable();
    }

    public LoginFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        loginFragment = this ;
        context = getActivity().getApplicationContext();
        versionName = view.findViewById(R.id.versionName);
        versionName.setText(MainActivity.getManager().getVersionName());
        quit = view.findViewById(R.id.button_login_quit);
        connect = view.findViewById(R.id.button_login_connect);
        emptyBase = (Button) view.findViewById(R.id.button_empty_base);
        user = view.findViewById(R.id.login_user_entry);
        pwd = view.findViewById(R.id.login_password_entry);
        flag = view.findViewById(R.id.flag);
        wifiIv = view.findViewById(R.id.imageView_wifi);
        internetIv = view.findViewById(R.id.imageView_internet);


        // Picks the flag from the stored locale code; any code other than "fr", "en" or "ja"
        // leaves the image untouched.
        if (MainActivity.getManager().getLocale().equals("fr")) {
            flag.setImageResource(R.drawable.fr);
        } else if (MainActivity.getManager().getLocale().equals("en")) {
            flag.setImageResource(R.drawable.en);
        } else if (MainActivity.getManager().getLocale().equals("ja")) {
            flag.setImageResource(R.drawable.ja);
        }

        lang = view.findViewById(R.id.langChoice);

        lang.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // LangDialog is an inner class, so it can call getActivity() on this fragment to
                // recreate the activity.
                LangDialog langDia = new LangDialog(getActivity());
                langDia.show();
            }
        });

        // Fetched once and shared by the two field listeners below.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        user.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.showSoftInput(user, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        pwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.showSoftInput(pwd, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        quit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).changeView(-1);
            }
        });

        connect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Below API 23 checkPermissions() is always true, so connect() runs at once.
                // Otherwise a missing permission starts a request, and the connect attempt resumes
                // in onRequestPermissionsResult.
                if(checkPermissions()){
                    connect();
                }else{
                    requestPermissions();
                }
            }
        });

        emptyBase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                EmptyTheBaseDialog emptyBase = new EmptyTheBaseDialog(getActivity());
                emptyBase.show();

            }
        });


        // Each time the view is created, another subscription is added to the same composite,
        // which is disposed in onDestroy.
        listenNetworkState();

        return view;
    }


    /**
     * Swaps the wifi icon between the yes and no drawables; it is called from onResume and from
     * onNetworkStateUpdate.
     */
    public void updateNetworkEnabledImage(final boolean networkEnabled) {
        Log.d("DEBUG", "set network enable = " + networkEnabled);
        wifiIv.setImageDrawable(networkEnabled ? getResources().getDrawable(R.drawable.yes_icon) : getResources().getDrawable(R.drawable.no_icon));
    }

    public void updateConnectivityImage(final boolean connectivityState) {
        Log.d("DEBUG", "set connectivity enable = " + connectivityState);
        internetIv.setImageDrawable(connectivityState ? getResources().getDrawable(R.drawable.yes_icon) : getResources().getDrawable(R.drawable.no_icon));
    }


    /**
     * Validates the fields, then connects. If either field is empty, for example user "bob" and an
     * empty password, a fill_error toast is shown. With both filled and the network connected,
     * "bob" and "pw" are stored as "bob:pw". Focus and the keyboard are then cleared and the sync
     * manager's connection is started with false. If the network is not connected, only the
     * activity's wifi toast appears.
     */
    private void connect(){
        if (user.getText().toString().length() > 0 && pwd.getText().toString().length() > 0) {
            if (MainActivity.getManager().isNetworkConnected()) {
                MainActivity.getManager().setConnectionData(user.getText().toString() + ":" + pwd.getText().toString());
                user.clearFocus();
                pwd.clearFocus();
                MainActivity.hideSoftKeyboard(getActivity());
                MainActivity.getManager().getSyncManager().connection((MainActivity) getActivity(), false);
            } else {
                ((MainActivity) getActivity()).showWifiStateToast();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.fill_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the activity's current state so the icons are right whenever the fragment resumes,
        // even if the stream has not emitted since.
        updateNetworkEnabledImage(((MainActivity) getActivity()).isNetworkEnabled());
        updateConnectivityImage(((MainActivity) getActivity()).isNetworkConnected());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the subscription so that stream callbacks stop touching this fragment's views once
        // it is destroyed.
        mCompositeDisposable.dispose();
    }

    /**
     * Listen network state
     */
    private void listenNetworkState() {
        // The upstream is subscribed on the io scheduler, and results are observed on the main
        // thread because onNetworkStateUpdate changes ImageViews.
        mCompositeDisposable.add(RxManager.getInstance().getRxNetworkConnectivityUpdate().getState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Integer>() {

                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Integer state) throws Exception {
                        onNetworkStateUpdate(state);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        // The error is ignored. After onError an Rx stream ends, so the icons then
                        // change only through onResume until the view is created again.
                        handleError();
                    }
                })
        );
    }

    /**
     * Maps state codes to the two icons: 2 means enabled but no internet, 5 both yes, 1 both no,
     * and 3 enabled, with internet taken from the manager's isNetworkConnected(). Any other code
     * leaves both icons as they are.
     */
    private void onNetworkStateUpdate(final Integer state) {
        switch (state) {
            case 2:
                updateNetworkEnabledImage(true);
                updateConnectivityImage(false);
                break;
            case 5:
                updateNetworkEnabledImage(true);
                updateConnectivityImage(true);
                break;
            case 1:
                updateNetworkEnabledImage(false);
                updateConnectivityImage(false);
                break;
            case 3:
                updateNetworkEnabledImage(true);
                updateConnectivityImage(MainActivity.getManager().isNetworkConnected());
                break;
            default:
                break;
        }

    }

    private void handleError() {
        // Nothing to do
    }

    /**
     * On API 23 and above, returns false if either READ_EXTERNAL_STORAGE or WRITE_EXTERNAL_STORAGE
     * is not granted. Below that it returns true, because permissions were granted at install time
     * there.
     */
    private boolean checkPermissions(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ) {
                return false;
            } else {
                return true;

            }
        }else{
            return true ;
        }


    }
    /**
     * Does nothing below API 23; it is reached only when checkPermissions() returned false.
     */
    public void requestPermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE:  {
                // Only the first result is checked, which is READ_EXTERNAL_STORAGE, the first
                // entry of the request. An empty array, which is returned when the request is
                // interrupted, leads to no connect.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connect();
                }
                return;
            }

        }
    }

    /**
     * Shows R.array.lang_array in a list. Positions 0, 1 and 2 store "fr", "en" and "ja", so the
     * array's order must match. Any other position does nothing and leaves the dialog open.
     */
    public class LangDialog extends Dialog {
        Context ctx;
        ListView list;

        public LangDialog(Context c) {

            super(c);
            ctx = c;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.selection_list_dialog);
            list = findViewById(R.id.selection_list);

            String[] langs = getResources().getStringArray(R.array.lang_array);

            // The adapter uses the host activity as its context, not ctx.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.lang_row, langs);

            list.setAdapter(adapter);
            list.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    if (position == 0) {
                        MainActivity.getManager().setLocale("fr");

                        // recreate() rebuilds the activity and this fragment's view, so the flag
                        // and the texts are drawn again after the locale is stored.
                        getActivity().recreate();

                        dismiss();

                    } else if (position == 1) {

                        MainActivity.getManager().setLocale("en");

                        getActivity().recreate();

                        dismiss();

                    } else if (position == 2) {

                        MainActivity.getManager().setLocale("ja");
                        getActivity().recreate();

                        dismiss();

                    }




                }
            });

        }
    }

    /**
     * A second login form that runs the same checks as connect() with its own fields. It dismisses
     * itself, then starts the sync connection with true instead of false.
     */
    private class EmptyTheBaseDialog extends Dialog {

        EditText userName;
        EditText password;
        Button valid;
        Context context;

        public EmptyTheBaseDialog(Context context) {
            super(context);
            this.context = context;
            setTitle(R.string.empty_base_title);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_base_dialog);

            userName = findViewById(R.id.empty_base_username);
            password = findViewById(R.id.empty_base_password);
            valid = findViewById(R.id.empty_base_validate);

            valid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userName.getText().toString().length() > 0 && password.getText().toString().length() > 0) {
                        if (MainActivity.getManager().isNetworkConnected()) {
                            MainActivity.getManager().setConnectionData(userName.getText().toString() + ":" + password.getText().toString());
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the keyboard through the dialog window's token, since the
                            // fields live in the dialog and not in the fragment's view.
                            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                            // The dialog is dismissed before the connection starts.
                            dismiss();
                            MainActivity.getManager().getSyncManager().connection((MainActivity) getActivity(), true);
                        } else if (MainActivity.getManager().getWifiState() != 2) {
                            Toast.makeText(LoginFragment.this.context, LoginFragment.this.context.getResources().getString(R.string.wifi_error), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginFragment.this.context, LoginFragment.this.context.getResources().getString(R.string.wifi_portal_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Shown when either field is empty.
                        Toast.makeText(LoginFragment.this.context, LoginFragment.this.context.getResources().getString(R.string.fill_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

    }
}
