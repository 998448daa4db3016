/*
 * Shows the user's shopping lists, reloads them from the server on every resume, and offers share,
 * edit and delete from a long-press context menu. The user id comes from the bundle built by
 * newInstance. Row taps, the add button, edit and share are passed on to the host activity through
 * OnListsFragmentInteractionListener. onCreateContextMenu stores the pressed list in selectedList,
 * and onContextItemSelected then acts on it. GetLists replaces the contents of mLists with the
 * parsed server reply, while RemoveList asks the server to drop the user from a list and removes
 * that list locally once the server reports success.
 */
package com.fensaria.shoppinglist.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.adapters.ListsAdapter;
import com.fensaria.shoppinglist.classes.List;
import com.fensaria.shoppinglist.utils.HttpUtil;
import com.fensaria.shoppinglist.utils.SingletonData;
import com.fensaria.shoppinglist.views.DividerItemDecoration;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListsFragment extends Fragment implements View.OnClickListener,
        View.OnCreateContextMenuListener {

    /**
     * Item ids used to tell menu choices apart in onContextItemSelected; the display order is set
     * separately when the items are added.
     */
    private static final int EDIT = 0;
    private static final int DELETE = 1;
    private static final int SHARE = 2;

    private FloatingActionButton butAddList;
    private LinearLayout progressBarLayout;
    private RecyclerView recView;
    private GetLists getListsTask;
    private ArrayList<List> mLists;
    private ListsAdapter adapter;
    private static final String PARAM_ID_USER = "ID_USER";
    private int idUser;
    /**
     * Set when a context menu opens, and read when one of its items is chosen; it stays null until
     * a row is long-pressed.
     */
    private List selectedList;

    private OnListsFragmentInteractionListener mListener;

    public static ListsFragment newInstance(int idUser) {
        ListsFragment fragment = new ListsFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID_USER, idUser);
        fragment.setArguments(args);
        return fragment;
    }

    public ListsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments there is no user to load lists for, so the host activity is closed
            // instead.
            selectedList = null;
            idUser = getArguments().getInt(PARAM_ID_USER);
            mLists = new ArrayList<List>();
            adapter = new ListsAdapter(getActivity(), mLists);
            adapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = recView.getChildAdapterPosition(v);
                    // The tapped row's position indexes mLists, the list the adapter was built
                    // over; its id and name are passed on.
                    mListener.onListSelected(mLists.get(position).getIdList(), mLists.get(position).getName());
                }
            });
            // This fragment builds each row's context menu, which is why it implements
            // OnCreateContextMenuListener.
            adapter.setOnCreateContextMenuListener(this);

        } else {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lists, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_my_lists));

        // RecyclerView
        recView = view.findViewById(R.id.listsRecyclerView);
        // Row changes never alter the RecyclerView's own size, so it skips relayout when the
        // adapter's contents change.
        recView.setHasFixedSize(true);
        recView.setAdapter(adapter);
        recView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        progressBarLayout = view.findViewById(R.id.progressBarLayout);
        // The spinner stays up until the first GetLists result arrives.
        progressBarLayout.setVisibility(View.VISIBLE);

        butAddList = view.findViewById(R.id.butAddList);
        butAddList.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task is needed on each resume because an AsyncTask instance runs only once; this
        // also shows lists created or edited on other screens.
        getListsTask = new GetLists();
        getListsTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // After cancellation onPostExecute is skipped, so a late reply does not update views of a
        // paused fragment.
        getListsTask.cancel(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener interface; any other activity fails
            // here with a descriptive ClassCastException.
            mListener = (OnListsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Only the add button uses this listener, so every click means a new list.
        mListener.onButtonNewListClicked();
    }

    public interface OnListsFragmentInteractionListener {
        void onListSelected(int idList, String nameList);

        void onButtonNewListClicked();

        void onEditListClicked(int idList, String nameList, String image);

        void onShareListClicked(int idList);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The pressed row's position picks the list, which is kept for the item handler that runs
        // after the menu closes.
        int position = recView.getChildAdapterPosition(v);
        selectedList = mLists.get(position);
        menu.setHeaderTitle(selectedList.getName());
        // The order argument puts share first and delete last, whatever their ids are.
        menu.add(Menu.NONE, SHARE, 0, getString(R.string.context_menu_share));
        menu.add(Menu.NONE, EDIT, 1, getString(R.string.context_menu_edit));
        menu.add(Menu.NONE, DELETE, 2, getString(R.string.context_menu_delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case EDIT:
                mListener.onEditListClicked(selectedList.getIdList(), selectedList.getName(), selectedList.getImage());
                break;
            case DELETE:
                // The current user's id goes to RemoveList as the member to remove from the
                // selected list.
                RemoveList removeList = new RemoveList(getActivity(), selectedList, idUser);
                removeList.execute();
                break;
            case SHARE:
                mListener.onShareListClicked(selectedList.getIdList());
                break;
            default:
                break;
        }
        // Each handled choice still falls through to the default handling, and its result is
        // returned.
        return super.onContextItemSelected(item);
    }

    /**
     * Removes one member from one list on the server, then drops the list from mLists if the
     * server reports success.
     */
    class RemoveList extends AsyncTask<Void, Void, JSONObject> {

        private List list;
        private int idMember;
        private Context context;

        public RemoveList(Context context, List list, int member) {
            this.context = context;
            this.list = list;
            this.idMember = member;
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
                // A DELETE on the list's member entry for idMember; "KO" or any exception leaves
                // the result null.
                String requestResult = util.makeRequest("http://server.example:10010/lists/" + list.getIdList() + "/members/" + idMember, "", "DELETE", "application/json", SingletonData.getInstance().getToken());
                Log.d("LISTAZO", requestResult);
                if (!requestResult.equals("KO")) {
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
                // A null result or "error": true keeps the list on screen and shows the
                // delete-error snackbar.
                if (result != null) {
                    if (result.getBoolean("error")) {
                        Snackbar.make(recView, context.getString(R.string.lists_error_deleting), Snackbar.LENGTH_SHORT).show();
                    } else {
                        // The list object came from mLists through selectedList, so it is removed
                        // from the same list the adapter shows.
                        mLists.remove(list);
                        adapter.notifyDataSetChanged();
                        Snackbar.make(recView, context.getString(R.string.message_list_deleted), Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(recView, context.getString(R.string.lists_error_deleting), Snackbar.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.e("LISTAZO", "Error parseando json");
                Snackbar.make(recView, context.getString(R.string.lists_error_deleting), Snackbar.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Fetches every list of idUser and replaces the adapter's contents with them.
     */
    class GetLists extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            progressBarLayout.setVisibility(View.VISIBLE);
            // The list is hidden instead of removed, so its space stays in the layout while the
            // spinner shows.
            recView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonResult = null;
            try {
                HttpUtil util = new HttpUtil();
                String requestResult = util.makeRequest("http://server.example:10010/users/" + idUser + "/lists", "", "GET", "application/json", SingletonData.getInstance().getToken());
                Log.d("LISTAZO", requestResult);
                if (!requestResult.equals("KO")) {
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
                    if (result.getBoolean("error")) {
                        Toast.makeText(getActivity(), getString(R.string.lists_error_getting), Toast.LENGTH_SHORT).show();
                    } else {
                        Gson gson = new Gson();
                        // A TypeToken keeps the ArrayList<List> element type that Java's type
                        // erasure would otherwise drop.
                        Type listType = new TypeToken<ArrayList<List>>() {
                        }.getType();
                        ArrayList<List> listsAux = null;
                        try {
                            // If Gson fails, listsAux stays null; the clear below still runs, so
                            // the screen shows no lists.
                            listsAux = gson.fromJson(result.getString("lists"), listType);
                        } catch (Exception e) {
                            Log.e("LISTAZO", "Error gson transform lists");
                        }
                        // mLists is cleared and refilled in place because the adapter holds this
                        // exact instance.
                        mLists.clear();
                        if (listsAux != null && listsAux.size() > 0) {
                            mLists.addAll(listsAux);
                        }
                        adapter.notifyDataSetChanged();
                        // An empty result, from the server or from a failed parse, gets a no-lists
                        // snackbar rather than a blank screen alone.
                        if (mLists.size() == 0) {
                            Snackbar.make(recView, getString(R.string.message_no_lists), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // A null result means the request failed or its reply was not valid JSON.
                    Toast.makeText(getActivity(), getString(R.string.lists_error_getting), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.e("LISTAZO", "Error parseando json");
                Toast.makeText(getActivity(), getString(R.string.lists_error_getting), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
