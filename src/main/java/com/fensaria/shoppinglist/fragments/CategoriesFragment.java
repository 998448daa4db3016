/*
 * Shows the signed-in user's categories in a three-column grid and lets the user open, edit or
 * delete them. The user id arrives through the arguments bundle built by newInstance. onCreate
 * sets up the shared list and adapter, and onCreateView binds them to the grid. Each onResume
 * starts a GetCategories task that fetches the list over HTTP and refills it in place. Taps, the
 * add button and the edit menu item are passed to the host activity through
 * OnCategoriesFragmentInteractionListener, while deletion runs RemoveCategory here.
 * selectedCategory carries the long-pressed item from onCreateContextMenu to
 * onContextItemSelected, so the menu must be built before an item can be chosen.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.adapters.CategoriesAdapter;
import com.fensaria.shoppinglist.classes.Category;
import com.fensaria.shoppinglist.utils.HttpUtil;
import com.fensaria.shoppinglist.utils.SingletonData;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends Fragment implements View.OnClickListener, View.OnCreateContextMenuListener
{
    /**
     * Bundle key shared by newInstance and onCreate; both must use the same string, or getInt
     * falls back to 0 and idUser silently becomes 0.
     */
    private static final String PARAM_ID_USER = "ID_USER";

    private FloatingActionButton butAddCategory;
    private OnCategoriesFragmentInteractionListener mListener;

    private GetCategories getCategoriesTask;
    /**
     * Single list instance owned by this fragment and given to the adapter; loads clear and refill
     * it rather than replacing it, so the adapter keeps seeing the same object.
     */
    private ArrayList<Category> mCategories;

    private RecyclerView recView;
    private CategoriesAdapter adapter;

    private LinearLayout progressBarLayout;

    private int idUser;
    /**
     * Set only for non-default categories when the context menu is built, and read later when a
     * menu item is chosen.
     */
    private Category selectedCategory;

    /**
     * Item ids for the context menu; onContextItemSelected switches on these values.
     */
    private static final int EDIT = 0;
    private static final int DELETE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments there is no user id to load, so the host activity is closed instead of
        // showing an empty grid.
        if (getArguments() != null) {

            selectedCategory = null;
            idUser = getArguments().getInt( PARAM_ID_USER );

            mCategories = new ArrayList<>();
            adapter = new CategoriesAdapter(getActivity(), mCategories);
            adapter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Turns the tapped child view into its adapter index, which lines up with
                    // mCategories because the adapter was built on that same list.
                    int position = recView.getChildAdapterPosition(v);
                    mListener.onCategorySelected(mCategories.get(position).getIdCategory(), mCategories.get(position).getName() );
                }
            });
            // Long-pressing an item makes the adapter call back this fragment's
            // onCreateContextMenu.
            adapter.setOnCreateContextMenuListener(this);
        }
        else
        {
            getActivity().finish();
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     * @return A new instance of fragment CategoriesFragment.
     */
    public static CategoriesFragment newInstance( int idUser ) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID_USER, idUser);
        fragment.setArguments(args);
        return fragment;
    }

    public CategoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        //Change the title of the action bar
        String title = getString(R.string.title_my_categories);
        ( (AppCompatActivity)getActivity() ).getSupportActionBar().setTitle(title);

        //Start the categories recyclerview
        recView = view.findViewById(R.id.recyclerView);
        recView.setHasFixedSize(true);
        recView.setAdapter(adapter);
        // Three columns; for example, seven categories lay out as rows of 3, 3 and 1.
        recView.setLayoutManager( new GridLayoutManager( getActivity(), 3 ) );

        progressBarLayout = view.findViewById(R.id.progressBarLayout );
        // Starts visible so the spinner shows until the first load's onPostExecute hides it.
        progressBarLayout.setVisibility(View.VISIBLE);

        //Set FAB listener
        butAddCategory = view.findViewById(R.id.butAdd);
        butAddCategory.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Retrieve the categories of the user
        getCategoriesTask = new GetCategories(getActivity(), idUser);
        // An AsyncTask can be executed only once, so a fresh task is built on every resume. This
        // also reloads the list each time the fragment returns to the foreground.
        getCategoriesTask.execute();

    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask skips onPostExecute, so a result arriving after the pause does not
        // touch the views.
        getCategoriesTask.cancel(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener interface; otherwise attaching fails
            // with a message naming the interface.
            mListener = (OnCategoriesFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCategoriesFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches an activity the fragment has left.
        mListener = null;
    }

    @Override
    public void onClick(View view) {

        // The add button is the only view registered with this listener, so any click here means a
        // new category is wanted.
        mListener.onButtonNewCategoryClicked();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {

        int position = recView.getChildAdapterPosition(v);
        Category cat= mCategories.get(position);

        // Default categories get a short message and no menu items, so they cannot be edited or
        // deleted from here.
        if( cat.isDefaultCategory() )
            Snackbar.make( recView, getString(R.string.message_default_category), Snackbar.LENGTH_SHORT).show();
        else
        {
            selectedCategory = cat;
            menu.setHeaderTitle( selectedCategory.getName() );
            menu.add(Menu.NONE, EDIT, 0, getString( R.string.context_menu_edit) );
            menu.add(Menu.NONE, DELETE, 1, getString( R.string.context_menu_delete) );
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item)
    {
        switch (item.getItemId())
        {
            case EDIT:
                // Editing is handed to the host with the id, name and image of the category picked
                // when the menu was built.
                mListener.onEditCategory( selectedCategory.getIdCategory(), selectedCategory.getName(), selectedCategory.getImage() );
                break;
            case DELETE:

                // Deletion runs here rather than in the host, so the local list can drop the item
                // once the server confirms it.
                RemoveCategory removeCategory = new RemoveCategory(getActivity(), selectedCategory );
                removeCategory.execute();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Callbacks the host activity provides; onAttach enforces that the host implements them.
     */
    public interface OnCategoriesFragmentInteractionListener {
        void onButtonNewCategoryClicked();
        void onEditCategory( int idCategory, String name, String image );
        void onCategorySelected( int idCategory, String name );
    }

    /**
     * Loads the user's categories in the background, then on the main thread replaces the contents
     * of mCategories and publishes them to SingletonData.
     */
    class GetCategories extends AsyncTask<Void, Void, JSONObject> {

        private Context context;
        private int idUser;

        public GetCategories( Context context, int idUser )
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
                String url = "http://api.shoppinglist.example:10010/users/" + idUser + "/categories";
                // Sends an authenticated GET to the user's categories path with the token held in
                // SingletonData. Any exception, or a reply equal to "KO", leaves the result null.
                String requestResult = util.makeRequest(url, "", "GET", "application/json", SingletonData.getInstance().getToken() );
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
            // Visibility is restored on every outcome, so the grid does not stay hidden after a
            // load.
            progressBarLayout.setVisibility(View.GONE);
            recView.setVisibility(View.VISIBLE);
            try {
                if (result != null) {

                    // A reply whose "error" flag is true shows the same message as a failed
                    // request. A reply without the flag throws JSONException and lands in the
                    // catch below.
                    if (result.getBoolean("error")) {

                        Snackbar.make( recView, context.getString(R.string.categories_error_getting), Snackbar.LENGTH_SHORT).show();

                    } else {

                        Gson gson = new Gson();
                        Type listType = new TypeToken<ArrayList<Category>>(){}.getType();

                        ArrayList<Category> categoriesAux = null;
                        try {
                            // The "categories" value is read as a string and parsed by Gson into
                            // Category objects. If parsing fails, categoriesAux stays null and the
                            // list ends up empty.
                            categoriesAux = gson.fromJson( result.getString("categories"), listType);
                        } catch (Exception e) {
                            Log.e("LISTAZO", "Error gson transform categories");
                        }

                        // Clearing before adding keeps repeated reloads from duplicating rows; for
                        // example, four categories loaded twice still show as four.
                        mCategories.clear();
                        if (categoriesAux != null && categoriesAux.size() > 0)
                            mCategories.addAll(categoriesAux);
                        adapter.notifyDataSetChanged();

                        // This branch is also reached when Gson parsing failed, so a bad payload
                        // reports no categories rather than an error.
                        if( mCategories.size() == 0 )
                            Snackbar.make( recView, context.getString(R.string.message_no_categories), Snackbar.LENGTH_SHORT).show();

                        // Stores the loaded list in the app-wide singleton so other screens can
                        // read the current categories.
                        SingletonData.getInstance().setCategories(mCategories);

                    }
                } else {

                    Snackbar.make( recView, context.getString(R.string.categories_error_getting), Snackbar.LENGTH_SHORT).show();

                }
            } catch (JSONException e) {

                Log.e("LISTAZO", "Error parseando json");
                Snackbar.make( recView, context.getString(R.string.categories_error_getting), Snackbar.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Deletes one category on the server and, when the reply's error flag is false, removes it
     * from the displayed list.
     */
    class RemoveCategory extends AsyncTask<Void, Void, JSONObject> {

        private Context context;
        private Category category;

        public RemoveCategory( Context context, Category category )
        {
            this.context = context;
            this.category = category;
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
                String url = "http://api.shoppinglist.example:10010/categories/" + category.getIdCategory();
                // Same request helper as the loader, but it sends DELETE on the category's own id.
                String requestResult = util.makeRequest(url, "", "DELETE", "application/json", SingletonData.getInstance().getToken() );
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

                    if (result.getBoolean("error")) {

                        String errorCode = result.getString("message");
                        // A server message of "HAS_ARTICLES" gets its own text saying the category
                        // is not empty; any other error message gets the generic deletion error.
                        if( "HAS_ARTICLES".equals( errorCode ) )
                            Snackbar.make( recView, context.getString(R.string.error_category_no_empty), Snackbar.LENGTH_SHORT).show();
                        else
                            Snackbar.make( recView, context.getString(R.string.categories_error_deleting), Snackbar.LENGTH_SHORT).show();

                    } else {

                        // Removes the item locally instead of reloading, so the grid updates
                        // without another request.
                        mCategories.remove( category );
                        adapter.notifyDataSetChanged();

                        Snackbar.make( recView, context.getString(R.string.message_category_deleted ), Snackbar.LENGTH_SHORT).show();
                    }
                } else {

                    Snackbar.make( recView, context.getString(R.string.categories_error_deleting), Snackbar.LENGTH_SHORT).show();

                }
            } catch (JSONException e) {

                Log.e("LISTAZO", "Error parseando json");
                Snackbar.make( recView, context.getString(R.string.categories_error_deleting), Snackbar.LENGTH_SHORT).show();

            }
        }
    }

}
