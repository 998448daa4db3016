/*
 * Shows one shopping list's articles grouped by category, loads them from the server each time the
 * fragment resumes, and flips an article between pending and bought when its row is tapped. The
 * list id and name arrive in the bundle built by newInstance. onCreate builds the adapter over
 * mArticles and records the list as current in SingletonData. GetArticlesFromList fetches the
 * categories and hands them to updateList, which flattens them into header and article rows
 * followed by a bought section. changeStatus sends the new state through ChangeArticleStatusInList
 * and rebuilds the rows from the cached categories at once, without waiting for the server's
 * reply.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.adapters.ArticlesListAdapter;
import com.fensaria.shoppinglist.classes.Article;
import com.fensaria.shoppinglist.classes.Category;
import com.fensaria.shoppinglist.classes.List;
import com.fensaria.shoppinglist.utils.HttpUtil;
import com.fensaria.shoppinglist.utils.SingletonData;
import com.fensaria.shoppinglist.views.DividerItemDecoration;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Keys shared by newInstance, which writes the arguments bundle, and onCreate, which reads it
     * back.
     */
    private static final String PARAM_ID_LIST = "ID_LIST";
    private static final String PARAM_NAME_LIST = "NAME_LIST";
    private int idList;
    private String nameList;

    private OnDetailListFragmentInteractionListener mListener;

    private FloatingActionButton butAddList;
    private LinearLayout progressBarLayout;
    private RecyclerView recView;
    private GetArticlesFromList getArticlesFromList;
    private ArrayList<Article> mArticles;
    private ArticlesListAdapter adapter;
    private ArrayList<Category> mCategories;

    /**
     * Category id given to the synthetic header row of the bought section, so it cannot share an
     * id with the category headers built from server data.
     */
    private static final int CATEGORY_BOUGHT = -2;

    /**
     * Arguments go in a bundle rather than fields, so the framework restores them when it
     * recreates the fragment.
     */
    public static ListDetailFragment newInstance(int idList, String nameList) {
        ListDetailFragment fragment = new ListDetailFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID_LIST, idList);
        args.putString(PARAM_NAME_LIST, nameList);
        fragment.setArguments(args);
        return fragment;
    }

    public ListDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments there is no list to show, so the host activity is closed instead.
        if (getArguments() != null) {
            idList = getArguments().getInt(PARAM_ID_LIST);
            nameList = getArguments().getString(PARAM_NAME_LIST);
            // The adapter keeps this same list instance, so updateList must clear and refill
            // mArticles rather than assign a new list.
            mArticles = new ArrayList<Article>();
            adapter = new ArticlesListAdapter(getActivity(), mArticles);
            adapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position indexes mArticles directly, because the adapter was
                    // built over that list.
                    int position = recView.getChildAdapterPosition(v);
                    Article art = mArticles.get(position);
                    changeStatus(art);
                }
            });
            // Records the shown list as current in SingletonData; only its id and name are filled
            // in here.
            List l = new List(idList);
            l.setName(nameList);
            SingletonData.getInstance().setCurrentList(l);
        } else {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_detail_list, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(nameList);

        // RecyclerView
        recView = view.findViewById(R.id.articlesRecyclerView);
        // Row changes never alter the RecyclerView's own size, so it skips relayout when the
        // adapter's contents change.
        recView.setHasFixedSize(true);
        recView.setAdapter(adapter);
        recView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        progressBarLayout = view.findViewById(R.id.progressBarLayout);
        // The spinner stays up until the first GetArticlesFromList result arrives.
        progressBarLayout.setVisibility(View.VISIBLE);

        butAddList = view.findViewById(R.id.butAddList);
        butAddList.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task is created on every resume because an AsyncTask instance can run only once;
        // this also reloads the list after returning from another screen.
        getArticlesFromList = new GetArticlesFromList();
        getArticlesFromList.execute(idList);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling means onPostExecute is not called for this task, so a late reply cannot touch
        // views after the fragment pauses.
        getArticlesFromList.cancel(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener interface; any other activity fails here
        // with a descriptive ClassCastException.
        try {
            mListener = (OnDetailListFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDetailListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // The add button is the only view registered with this listener, so every click opens the
        // new-article flow.
        mListener.onButtonNewArticleClicked();
    }

    public interface OnDetailListFragmentInteractionListener {

        void onArticleSelected(int idArticle);

        void onButtonNewArticleClicked();

    }

    /**
     * Rows exist only after updateList has run, which also sets mCategories, so mCategories is
     * non-null whenever a tap reaches this method.
     */
    public void changeStatus(Article article) {
        int newStatus;
        if (article.isEnable()) {
            // An enabled article is still pending, so tapping it sends status 0 (bought); a bought
            // one goes back to 1.
            newStatus = 0;
        } else {
            newStatus = 1;
        }
        ChangeArticleStatusInList task = new ChangeArticleStatusInList(getActivity(), idList, article.getIdArticle(), newStatus);
        // The request is fired and not awaited; the local change below happens whether or not the
        // server accepts it.
        task.execute();

        // The article is changed only if its category is among the cached ones; otherwise the
        // rebuild below leaves it where it was.
        for (Category c : mCategories) {

            if (c.getIdCategory() == article.getIdCategory()) {

                if (newStatus == 0) {
                    article.setEnable(0);
                } else {
                    article.setEnable(1);
                }
                break;

            }
        }

        // The tapped Article is the same object held in its category's list, so rebuilding from
        // mCategories moves it in or out of the bought section.
        updateList(mCategories);

    }

    /**
     * Sends one article's new status for one list; it keeps its arguments so the retry action can
     * rebuild an identical task.
     */
    class ChangeArticleStatusInList extends AsyncTask<Void, Void, JSONObject> {

        private int idArticle;
        private int idList;
        private int newStatus;
        private Context context;

        public ChangeArticleStatusInList(Context context, int idList, int idArticle, int newStatus) {
            this.idArticle = idArticle;
            this.idList = idList;
            this.newStatus = newStatus;
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonResult = null;
            try {
                HttpUtil util = new HttpUtil();
                // Form-encoded body, for example newStatus=0 when marking an article bought.
                String reqParams = "newStatus=" + this.newStatus;
                String requestResult = util.makeRequest("http://server.example:10010/lists/" + idList + "/items/" + idArticle, reqParams, "PUT", "application/x-www-form-urlencoded", SingletonData.getInstance().getToken());
                Log.d("LISTAZO", requestResult);
                // HttpUtil's "KO" marks a failed request; that case, and any exception while
                // parsing, leaves the result null.
                if (!requestResult.equals("KO")) {
                    jsonResult = new JSONObject(requestResult);
                }
            } catch (Exception e) {
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Shows the list again and hides the spinner left by an earlier GetArticlesFromList
            // run.
            progressBarLayout.setVisibility(View.GONE);
            recView.setVisibility(View.VISIBLE);

            final Snackbar snackBarError = Snackbar.make(recView, context.getString(R.string.articles_error_inserting_in_list), Snackbar.LENGTH_SHORT)
                    .setAction(context.getString(R.string.text_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A fresh task with the same values is needed because the finished one
                            // cannot be executed again.
                            ChangeArticleStatusInList task = new ChangeArticleStatusInList(context, idList, idArticle, newStatus);
                            task.execute();
                        }
                    });

            try {
                // A null result and "error": true both show the retry snackbar; success shows
                // nothing and the local change stays as it is.
                if (result != null) {
                    if (result.getBoolean("error")) {
                        snackBarError.show();

                    }
                } else {
                    snackBarError.show();

                }
            } catch (JSONException e) {
                Log.e("LISTAZO", "Error parseando json");
                snackBarError.show();
            }
        }
    }


    /**
     * Loads all categories with their articles for the list id passed to execute and hands them to
     * updateList.
     */
    class GetArticlesFromList extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            // The list is hidden instead of removed, so its space stays in the layout while the
            // spinner shows.
            progressBarLayout.setVisibility(View.VISIBLE);
            recView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {
            JSONObject jsonResult = null;
            int idList = params[0];
            try {
                HttpUtil util = new HttpUtil();
                String requestResult = util.makeRequest("http://server.example:10010/lists/" + idList + "/items", "", "GET", "application/json", SingletonData.getInstance().getToken());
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
                        Toast.makeText(getActivity(), getString(R.string.articles_error_getting), Toast.LENGTH_SHORT).show();
                    } else {
                        Gson gson = new Gson();
                        // A TypeToken keeps the ArrayList<Category> element type that Java's type
                        // erasure would otherwise drop, so Gson builds Category objects.
                        Type listType = new TypeToken<ArrayList<Category>>() {
                        }.getType();
                        ArrayList<Category> listAux = null;
                        try {
                            // If Gson fails, listAux stays null and updateList ignores it, so the
                            // rows from the previous load stay on screen.
                            listAux = gson.fromJson(result.getString("articles"), listType);
                        } catch (Exception e) {
                            Log.e("LISTAZO", "Error gson transform articles");
                        }
                        updateList(listAux);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.articles_error_getting), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.e("LISTAZO", "Error parseando json");
                Toast.makeText(getActivity(), getString(R.string.articles_error_getting), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Example: Fruit[apple enabled, pear bought] and Dairy[milk bought] give Fruit header, apple,
     * Bought header, pear, milk; Dairy is left out because it has no pending articles.
     */
    public void updateList(ArrayList<Category> categories) {

        // A null argument, as from a failed Gson parse, leaves both the cache and the rows as they
        // were.
        if (categories != null) {

            mCategories = categories;

            mArticles.clear();

            ArrayList<Article> boughtList = new ArrayList<Article>();

            Article headerBought = new Article();
            headerBought.setIdCategory(CATEGORY_BOUGHT);
            headerBought.setName(getString(R.string.category_bought));
            headerBought.setIsHeader(true);
            // The bought header always goes first, so bought articles from every category gather
            // under it in category order.
            boughtList.add(headerBought);

            for (Category c : mCategories) {

                ArrayList<Article> artsAux = new ArrayList<Article>();

                Article art = new Article();
                art.setName(c.getName());
                art.setIdCategory(c.getIdCategory());
                art.setIsHeader(true);

                artsAux.add(art);

                for (Article a : c.getArticles()) {

                    if (a.isEnable()) {
                        artsAux.add(a);
                    } else {
                        boughtList.add(a);
                    }

                }

                // A size above one means the category has at least one pending article besides its
                // header.
                if (artsAux.size() > 1) {

                    mArticles.addAll(artsAux);

                }

            }

            // The same test hides the bought section when nothing is bought.
            if (boughtList.size() > 1) {

                mArticles.addAll(boughtList);

            }

            // A full refresh, because rows can move between sections and change positions.
            adapter.notifyDataSetChanged();

        }

    }

}
