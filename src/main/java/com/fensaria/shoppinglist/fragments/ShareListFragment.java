/*
 * Loads the friends of one user from the server and shows them in a RecyclerView so the list
 * identified by idList can be shared with them. newInstance packs both ids into the arguments,
 * onCreate reads them and builds the adapter around mUsers, and onCreateView wires the
 * RecyclerView and the progress layout. Each onResume starts a fresh GetFriends task and onPause
 * cancels it. The task shows the progress layout, fetches and parses the reply off the main
 * thread, then refills mUsers and refreshes the adapter, or shows a Snackbar on any failure.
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
import com.fensaria.shoppinglist.adapters.ShareListAdapter;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.utils.HttpUtil;
import com.fensaria.shoppinglist.utils.SingletonData;
import com.fensaria.shoppinglist.views.DividerItemDecoration;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the friends of a user so a list can be shared with them.
 * Use the {@link ShareListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShareListFragment extends Fragment {
    // the fragment initialization parameters
    private static final String PARAM_ID_USER = "ID_USER";
    private static final String PARAM_ID_LIST = "ID_LIST";

    private int idUser;
    private int idList;
    private RecyclerView recView;
    private LinearLayout progressBarLayout;
    /**
     * Backing list handed to the adapter in onCreate; GetFriends refills this same object in place
     * instead of assigning a new list.
     */
    private ArrayList<User> mUsers;
    private ShareListAdapter adapter;

    /**
     * Task started by the latest onResume, kept so onPause can cancel it.
     */
    private GetFriends getFriendsTask;

    /**
     * The ids are stored in the arguments Bundle, which the framework keeps when it re-creates the
     * fragment through the empty public constructor.
     */
    public static ShareListFragment newInstance(int idUser, int idList) {
        ShareListFragment fragment = new ShareListFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID_USER, idUser);
        args.putInt(PARAM_ID_LIST, idList);
        fragment.setArguments(args);
        return fragment;
    }
    public ShareListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments there are no ids to query, so the host activity is finished instead.
        if (getArguments() != null) {
            idUser = getArguments().getInt(PARAM_ID_USER);
            idList = getArguments().getInt(PARAM_ID_LIST);
            // The list, adapter and idList must exist here, before onCreateView attaches the
            // adapter to the RecyclerView.
            mUsers = new ArrayList<User>();
            adapter = new ShareListAdapter(getActivity(), mUsers, idList);
            adapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recView.getChildAdapterPosition(view);
                }
            });
        }else{
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_users, container, false);

        // Any exception here, such as a host that is not an AppCompatActivity or has no action
        // bar, is swallowed so the layout still appears without a title.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_users));
        }catch (Exception e){}

        recView = view.findViewById(R.id.listsRecyclerView);
        recView.setHasFixedSize(true);
        recView.setAdapter(adapter);
        recView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        progressBarLayout = view.findViewById(R.id.progressBarLayout);
        // The progress layout stays visible until the first GetFriends result arrives.
        progressBarLayout.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started here rather than in onCreate, so the list reloads each time the fragment returns
        // to the foreground and recView and progressBarLayout already exist when onPreExecute
        // touches them.
        getFriendsTask = new GetFriends(getActivity(), idUser);
        getFriendsTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) also interrupts the background thread, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no result reaches the views after a pause.
        getFriendsTask.cancel(true);
    }

    /**
     * Non-static inner class, so it reaches the fragment's views, list and adapter directly.
     */
    class GetFriends extends AsyncTask<Void, Void, JSONObject> {
        private Context context;
        private int idUser;

        public GetFriends(Context context, int idUser) {
            this.context = context;
            this.idUser = idUser;
        }

        @Override
        protected void onPreExecute() {
            progressBarLayout.setVisibility(View.VISIBLE);
            recView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... parametros) {
            JSONObject jsonResult = null;
            try {
                HttpUtil httpUtil = new HttpUtil();
                // GET request for the friends of idUser, sent with the session token held by
                // SingletonData.
                String strResult=httpUtil.makeRequest("http://api.shoppinglist.example:10010/users/" + idUser+"/friends", "", "GET", "application/json", SingletonData.getInstance().getToken());
                Log.d("LISTAZO", strResult);
                // A reply of exactly "KO" leaves jsonResult null, and so does any exception from
                // the request or the parsing; onPostExecute reports both as an error.
                if(!strResult.equals("KO"))
                    jsonResult=new JSONObject(strResult);
            }catch(Exception e){ }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject jsonResult) {
            // Progress is hidden and the list shown before any branch, so the error paths also
            // leave the list visible.
            progressBarLayout.setVisibility(View.GONE);
            recView.setVisibility(View.VISIBLE);
            try {
                if(jsonResult!=null) {
                    // getBoolean throws JSONException when "error" is missing or not a boolean,
                    // which sends control to the outer catch.
                    if(jsonResult.getBoolean("error")) {
                        Snackbar.make(recView, getString(R.string.users_error_getting), Snackbar.LENGTH_SHORT).show();
                    }else{
                        Gson gson = new Gson();
                        // TypeToken keeps the generic element type, so Gson builds User objects
                        // rather than untyped maps.
                        Type listType = new TypeToken<ArrayList<User>>() {}.getType();
                        ArrayList<User> usersAux=null;
                        try {
                            // getString returns the "users" value as JSON text, arrays included; a
                            // missing key or unparsable text is caught here and leaves usersAux
                            // null.
                            usersAux=gson.fromJson(jsonResult.getString("users"), listType);
                        }catch(Exception e){Log.e("LISTAZO", "Error gson transform users"); }
                        // Old entries are cleared on every non-error reply, so an empty or
                        // unparsable "users" shows an empty list; for example "users":[] gives
                        // size 0 and nothing is added.
                        mUsers.clear();
                        if(usersAux!=null && usersAux.size()>0)
                            mUsers.addAll(usersAux);
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    Snackbar.make(recView, getString(R.string.users_error_getting), Snackbar.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.e("LISTAZO", "Error parseando json");
                Snackbar.make(recView, getString(R.string.users_error_getting), Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
