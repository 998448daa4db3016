/*
 * Shows the signed-in user's friends in a vertical list with dividers. newInstance puts the user
 * id into the arguments, onCreate builds the list and adapter around it, and onCreateView attaches
 * them to the RecyclerView. Each onResume starts a GetFriends task that fetches the friends over
 * HTTP and refills the same list. onPause cancels that task so no result is delivered to a paused
 * fragment.
 */
package com.fensaria.shoppinglist.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.adapters.FriendsAdapter;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.utils.HttpUtil;
import com.fensaria.shoppinglist.utils.SingletonData;
import com.fensaria.shoppinglist.views.DividerItemDecoration;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends Fragment {

    /**
     * Bundle key written by newInstance and read by onCreate; a mismatch would leave idUser at 0.
     */
    private static final String PARAM_ID_USER = "ID_USER";

    private GetFriends getFriendsTask;
    /**
     * Owned by the fragment and handed to the adapter once; loads clear and refill it in place.
     */
    private ArrayList<User> mUsers;

    private RecyclerView recView;
    private FriendsAdapter adapter;

    private LinearLayout progressBarLayout;

    private int idUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments there is no user whose friends can be loaded, so the host activity is
        // finished.
        if (getArguments() != null) {

            idUser = getArguments().getInt( PARAM_ID_USER );

            mUsers = new ArrayList<>();
            adapter = new FriendsAdapter(getActivity(), mUsers);
            adapter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    recView.getChildAdapterPosition(v);
                }
            });
        }
        else {

            getActivity().finish();
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     * @return A new instance of fragment FriendsFragment.
     */
    public static FriendsFragment newInstance( int idUser ) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID_USER, idUser);
        fragment.setArguments(args);
        return fragment;
    }

    public FriendsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_users, container, false);
        // Any exception while setting the title is ignored, so a host without a support action bar
        // still gets the list.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_users));
        } catch (Exception e) {

        }
        recView = view.findViewById(R.id.listsRecyclerView);
        recView.setHasFixedSize(true);
        recView.setAdapter(adapter);
        // A single vertical column, with a divider between rows added on the next line.
        recView.setLayoutManager( new LinearLayoutManager( getActivity(), LinearLayoutManager.VERTICAL, false ) );
        recView.addItemDecoration( new DividerItemDecoration( getActivity(), LinearLayoutManager.VERTICAL ) );

        progressBarLayout = view.findViewById(R.id.progressBarLayout );
        // Stays visible until the first GetFriends result hides it.
        progressBarLayout.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // AsyncTask instances run only once, so a fresh one is made on every resume. This also
        // reloads the list each time the fragment returns.
        getFriendsTask = new GetFriends(getActivity(), idUser);
        getFriendsTask.execute();

    }

    @Override
    public void onPause() {
        super.onPause();
        // A task cancelled this way does not run onPostExecute, so the views are not touched after
        // the pause.
        getFriendsTask.cancel(true);
    }

    /**
     * Fetches the friends of idUser in the background and rebuilds mUsers on the main thread.
     */
    class GetFriends extends AsyncTask<Void, Void, JSONObject> {

        private Context context;
        private int idUser;

        public GetFriends( Context context, int idUser )
        {
            this.context = context;
            this.idUser = idUser;
        }

        @Override
        protected void onPreExecute() {

            progressBarLayout.setVisibility(View.VISIBLE);
            recView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject jsonResult = null;
            try {
                HttpUtil util = new HttpUtil();
                String url = "http://api.shoppinglist.example:10010/users/" + idUser + "/friends";
                // Authenticated GET on the user's friends path, using the token from
                // SingletonData. Any exception, or a reply equal to "KO", yields null.
                String requestResult = util.makeRequest( url, "", "GET", "application/json", SingletonData.getInstance().getToken() );
                Log.d("LISTAZO", requestResult);
                if (!requestResult.equals("KO") ) {
                    jsonResult = new JSONObject(requestResult);
                }
            } catch (Exception e) {

            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressBarLayout.setVisibility(View.GONE);
            recView.setVisibility(View.VISIBLE);

            try {
                if (result != null) {

                    // A true "error" flag and a null result both show users_error_getting. A reply
                    // missing the flag throws JSONException, which is handled below.
                    if (result.getBoolean("error")) {

                        Snackbar.make( recView, getString(R.string.users_error_getting), Snackbar.LENGTH_SHORT).show();

                    } else {

                        Gson gson = new Gson();
                        Type listType = new TypeToken<ArrayList<User>>(){}.getType();
                        ArrayList<User> usersAux = null;
                        try {
                            // Parses the "users" string with Gson. On failure usersAux stays null
                            // and the list is emptied without any message, unlike the categories
                            // screen.
                            usersAux = gson.fromJson( result.getString("users"), listType);
                        } catch (Exception e) {
                            Log.e("LISTAZO", "Error gson transform users");
                        }

                        // Clearing first keeps repeated loads from doubling the rows.
                        mUsers.clear();
                        if (usersAux != null && usersAux.size() > 0)
                            mUsers.addAll(usersAux);
                        adapter.notifyDataSetChanged();
                    }
                } else {

                    Snackbar.make( recView, getString(R.string.users_error_getting), Snackbar.LENGTH_SHORT).show();

                }
            } catch (JSONException e) {

                Log.e("LISTAZO", "Error parseando json");
                Snackbar.make( recView, getString(R.string.users_error_getting), Snackbar.LENGTH_SHORT).show();

            }
        }
    }
}
