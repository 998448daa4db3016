/*
 * Shows the articles of one category in a three-column grid. From there the user can add an
 * article to the current list, edit or delete one, or start a new one. onCreate reads the category
 * id and name and builds the adapter over mArticles. Each onResume starts GetArticles, which
 * refills that same list in place and notifies the adapter. A tap adds the tapped article to the
 * list held in SingletonData; a long press opens an edit/delete menu. The floating button and edit
 * are passed to the host through OnArticlesFragmentInteractionListener.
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
import com.fensaria.shoppinglist.adapters.ArticlesAdapter;
import com.fensaria.shoppinglist.classes.Article;
import com.fensaria.shoppinglist.classes.List;
import com.fensaria.shoppinglist.utils.HttpUtil;
import com.fensaria.shoppinglist.utils.SingletonData;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesFragment extends Fragment implements View.OnClickListener, View.OnCreateContextMenuListener
{
    private static final String PARAM_ID_CATEGORY = "ID_CATEGORY";
    private static final String PARAM_NAME_CATEGORY = "NAME_CATEGORY";

    private OnArticlesFragmentInteractionListener mListener;

    private GetArticles getArticlesTask;
    private AddArticleToList addArticleTask;
    /**
     * Backing list shared with the adapter. The tasks clear, fill or remove from this same object
     * and then notify the adapter, so it must not be swapped for a new list.
     */
    private ArrayList<Article> mArticles;

    private RecyclerView recView;
    private ArticlesAdapter adapter;

    private LinearLayout progressBarLayout;

    private int idCategory;
    private String nameCategory;
    /**
     * The article whose context menu was opened last; onContextItemSelected acts on it.
     */
    private Article selectedArticle;

    /**
     * Item ids used both when building the context menu and when handling the choice.
     */
    private static final int EDIT = 0;
    private static final int DELETE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments there is no category to show, so the host activity is finished.
        if (getArguments() != null) {

            selectedArticle = null;
            idCategory = getArguments().getInt( PARAM_ID_CATEGORY );
            nameCategory = getArguments().getString( PARAM_NAME_CATEGORY );

            mArticles = new ArrayList<>();
            adapter = new ArticlesAdapter(getActivity(), mArticles);
            adapter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Solo se añade el articulo si venimos del detalle de una lista
                    List list = SingletonData.getInstance().getCurrentList();
                    // Taps do something only while SingletonData holds a current list. The tapped
                    // view's adapter position picks the article; for example, position 4 adds
                    // mArticles.get(4).
                    if( list != null ) {
                        int position = recView.getChildAdapterPosition(v);
                        addArticleTask = new AddArticleToList(getActivity(), list.getIdList(), mArticles.get(position));
                        addArticleTask.execute();
                    }
                }
            });
            // Long presses on grid items call this fragment's onCreateContextMenu.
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
     * @return A new instance of fragment ArticlesFragment.
     */
    public static ArticlesFragment newInstance( int idCategory, String nameCategory ) {
        ArticlesFragment fragment = new ArticlesFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID_CATEGORY, idCategory);
        args.putString(PARAM_NAME_CATEGORY, nameCategory);
        fragment.setArguments(args);
        return fragment;
    }

    public ArticlesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        //Change the title of the action bar
        ( (AppCompatActivity)getActivity() ).getSupportActionBar().setTitle(nameCategory);

        //Start the articles recyclerview
        recView = view.findViewById(R.id.recyclerView);
        recView.setHasFixedSize(true);
        recView.setAdapter(adapter);
        // Three columns per row.
        recView.setLayoutManager( new GridLayoutManager( getActivity(), 3 ) );

        progressBarLayout = view.findViewById(R.id.progressBarLayout );
        // Starts visible because onResume begins loading straight away.
        progressBarLayout.setVisibility(View.VISIBLE);

        //Set FAB listener
        FloatingActionButton butAddArticle = view.findViewById(R.id.butAdd);
        butAddArticle.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Retrieve the articles of the category
        getArticlesTask = new GetArticles(getActivity());
        // Articles are fetched again each time the fragment resumes, not only on first display.
        getArticlesTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask skips onPostExecute, so the list and views are not touched after
        // pausing.
        getArticlesTask.cancel(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnArticlesFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticlesFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A pending add is cancelled so its result does not reach the listener that is cleared
        // next.
        if (addArticleTask != null) addArticleTask.cancel(true);
        mListener = null;
    }

    @Override
    public void onClick(View view) {

        // Only the floating button has this fragment as click listener, so any click here means a
        // new article in this category.
        mListener.onButtonNewArticleClicked(idCategory);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {

        // Records the pressed article now, because onContextItemSelected later receives only the
        // menu item.
        int position = recView.getChildAdapterPosition(v);
        selectedArticle = mArticles.get(position);
        menu.setHeaderTitle( selectedArticle.getName() );
        menu.add(Menu.NONE, EDIT, 0, getString( R.string.context_menu_edit) );
        menu.add(Menu.NONE, DELETE, 1, getString( R.string.context_menu_delete) );
    }

    @Override
    public boolean onContextItemSelected( MenuItem item)
    {
        switch (item.getItemId())
        {
            case EDIT:
                // Editing is passed to the host with the article's id, name, image and this
                // category id.
                mListener.onEditArticle( selectedArticle.getIdArticle(), selectedArticle.getName(), selectedArticle.getImage(), idCategory );
                break;
            case DELETE:
                // Deletion goes to the server first; the article leaves the grid only if the reply
                // succeeds.
                new RemoveArticle(getActivity(), selectedArticle).execute();
                break;
        }
        return super.onContextItemSelected(item);
    }

    public interface OnArticlesFragmentInteractionListener {
        void onArticleInserted();
        void onEditArticle( int idArticle, String name, String photo, int idCategory );
        void onButtonNewArticleClicked( int idCategory );
    }

    class GetArticles extends AsyncTask<Void, Void, JSONObject> {

        private Context context;

        public GetArticles( Context context )
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            // The grid stays hidden while loading; onPostExecute shows it again whatever the
            // result.
            progressBarLayout.setVisibility(View.VISIBLE);
            recView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject jsonResult = null;
            try {
                HttpUtil util = new HttpUtil();
                // Requests the items of the category in idCategory, sending the session token from
                // SingletonData.
                String url = "http://api.shoppinglist.example:10010/categories/" + idCategory + "/items";
                String requestResult = util.makeRequest(url, "", "GET", "application/json", SingletonData.getInstance().getToken() );
                Log.d("LISTAZO", requestResult);
                // A reply of KO, or any exception, leaves the result null, and onPostExecute
                // reports that as an error.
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
                // The reply must have error false. Its articles field is read as a string holding
                // a JSON array, which Gson turns into Article objects.
                if (result != null && !result.getBoolean("error")) {

                    Type listType = new TypeToken<ArrayList<Article>>(){}.getType();
                    ArrayList<Article> articlesAux = null;
                    // A Gson failure only logs and leaves articlesAux null. The grid is then
                    // emptied and the no-articles message appears.
                    try {
                        articlesAux = new Gson().fromJson( result.getString("articles"), listType);
                    } catch (Exception e) {
                        Log.e("LISTAZO", "Error gson transform articles");
                    }

                    // Clearing and refilling in place keeps the adapter pointing at the same list
                    // object.
                    mArticles.clear();
                    if (articlesAux != null)
                        mArticles.addAll(articlesAux);
                    adapter.notifyDataSetChanged();

                    // An empty category is not treated as an error: the grid empties and a short
                    // message says there are no articles.
                    if( mArticles.size() == 0 )
                        Snackbar.make( recView, context.getString(R.string.message_no_articles), Snackbar.LENGTH_SHORT).show();

                } else {

                    Snackbar.make( recView, context.getString(R.string.articles_error_getting), Snackbar.LENGTH_SHORT).show();

                }
            } catch (JSONException e) {

                Log.e("LISTAZO", "Error parseando json");
                Snackbar.make( recView, context.getString(R.string.articles_error_getting), Snackbar.LENGTH_SHORT).show();

            }
        }
    }

    class RemoveArticle extends AsyncTask<Void, Void, JSONObject> {

        private Context context;
        private Article article;

        public RemoveArticle( Context context, Article article )
        {
            this.context = context;
            this.article = article;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject jsonResult = null;
            try {
                HttpUtil util = new HttpUtil();
                // Deletes by the article's id, with the session token.
                String url = "http://api.shoppinglist.example:10010/items/" + article.getIdArticle();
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
            try {
                if (result != null && !result.getBoolean("error")) {

                    // Article does not override equals, so remove matches this exact object, which
                    // was taken from mArticles when the menu opened.
                    mArticles.remove( article );
                    adapter.notifyDataSetChanged();
                    Snackbar.make( recView, context.getString(R.string.message_article_deleted ), Snackbar.LENGTH_SHORT).show();

                } else {

                    Snackbar.make( recView, context.getString(R.string.articles_error_deleting), Snackbar.LENGTH_SHORT).show();

                }
            } catch (JSONException e) {

                Log.e("LISTAZO", "Error parseando json");
                Snackbar.make( recView, context.getString(R.string.articles_error_deleting), Snackbar.LENGTH_SHORT).show();

            }
        }
    }

    class AddArticleToList extends AsyncTask<Void, Void, JSONObject> {

        private Context context;
        private int idList;
        private Article article;

        public AddArticleToList( Context context, int idList, Article article )
        {
            this.context = context;
            this.idList = idList;
            this.article = article;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject jsonResult = null;
            try {
                HttpUtil util = new HttpUtil();
                String url = "http://server.example:10010/lists/" + idList + "/items";
                // The article id is posted as a form field to the current list's items; for
                // example, idArticle=12.
                String requestResult = util.makeRequest(url, "idArticle=" + article.getIdArticle(), "POST", "application/x-www-form-urlencoded", SingletonData.getInstance().getToken() );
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
            try {
                if (result != null && !result.getBoolean("error")) {
                    // On success only the host is told; this grid does not change.
                    mListener.onArticleInserted();
                } else {
                    // Every failure path shows the same snackbar on the grid.
                    Snackbar.make( recView, context.getString(R.string.articles_error_inserting_in_list), Snackbar.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {

                Log.e("LISTAZO", "Error parseando json");
                Snackbar.make( recView, context.getString(R.string.articles_error_inserting_in_list), Snackbar.LENGTH_SHORT).show();

            }
        }
    }
}
