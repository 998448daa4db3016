/*
 * Models a shopping list with an id, a name, a date string, an image string and its categories,
 * and can add a member to the list on the server. addMemberToList starts an AddMemberList task.
 * The task shows a progress dialog the user cannot cancel, sends a POST for the list id and the
 * member's id with the token from SingletonData on a background thread, then reports the outcome
 * with a toast and closes the dialog.
 */
package com.fensaria.shoppinglist.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.utils.HttpUtil;
import com.fensaria.shoppinglist.utils.SingletonData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class List {

    private int idList;
    private String name;
    private ArrayList<Category> categories;
    private String date;
    private String image;

    /**
     * Both constructors start every string empty and categories as an empty list, so the getters
     * return non-null values until a setter stores null. This constructor sets only the id; the
     * no-argument one uses 0.
     */
    public List(int idList) {
        this.name = "";
        this.idList = idList;
        this.date = "";
        this.image = "";
        this.categories = new ArrayList<>();
    }

    public List() {
        this.name = "";
        this.idList = 0;
        this.date = "";
        this.image = "";
        this.categories = new ArrayList<>();
    }

    public int getIdList() {
        return idList;
    }

    public void setIdList(int idList) {
        this.idList = idList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored list itself, so changes the caller makes also change this List.
     */
    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Adds up the number of articles in each category. For example, categories with 2 and 3
     * articles give 5, and no categories give 0.
     */
    public int getNumArticles() {
        int total = 0;
        for (Category c : categories) {
            total += c.getArticles().size();
        }
        return total;
    }

    public void addMemberToList(Context context, User member) {
        // A new task is built for each call, because an AsyncTask instance can run only once. The
        // list id is copied in as it is at call time.
        AddMemberList addTask = new AddMemberList(context, idList);
        addTask.execute(member);
    }


    //------------------------------------------
    //------------------------------------------
    // HTTP REQUEST
    //------------------------------------------
    //------------------------------------------

    public class AddMemberList extends AsyncTask<User, Integer, JSONObject> {

        Context context;
        /**
         * Holds the list id given at construction and hides the outer List's idList inside this
         * task.
         */
        int idList;
        User user;
        ProgressDialog pd;

        public AddMemberList(Context context, int idList) {
            this.context = context;
            this.idList = idList;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. The dialog cannot be cancelled, so it
            // blocks the screen until onPostExecute dismisses it, and context must be able to show
            // a dialog window.
            pd = new ProgressDialog(context);
            pd.setTitle(context.getString(R.string.text_loading));
            pd.setMessage(context.getString(R.string.text_please_wait));
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(User... params) {
            JSONObject jsonResult;
            // Only the first User passed to execute is used.
            this.user = params[0];

            try {
                // Construimos url
                String url = "http://api.shopping-backend.example:10010/lists/" + this.idList + "/members/" + this.user.getId();

                // Realizamos llamada
                HttpUtil util = new HttpUtil();
                // The body is empty because the list id and the member's id are both in the path.
                // The stored session token is passed for authorization.
                String result = util.makeRequest(url, "", "POST",
                        "application/x-www-form-urlencoded", SingletonData.getInstance().getToken());
                Log.d("LISTAZO", result);

                // Parseamos json
                jsonResult = new JSONObject(result);

            } catch (Exception e) {
                // Any failure, including a reply that is not JSON, gives an empty object.
                // onPostExecute then throws on the missing error key and shows the sharing-error
                // toast.
                jsonResult = new JSONObject();
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            boolean error = false;
            try {
                if (result.getBoolean("error")) {
                    // Mostramos error
                    String message = result.getString("message");
                    Log.d("LISTAZO", message);
                    Toast.makeText(context, context.getString(R.string.error_sharing_list), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.list_shared), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException jex) {
                Log.e("LISTAZO", "Error parseando json");
                error = true;
            } catch (Exception e) {
                Log.e("LISTAZO", "Error sharing list");
                error = true;
            }
            // Only the catch branches set error, so an error reported by the server shows its
            // toast once, not twice.
            if (error) {
                Toast.makeText(context, context.getString(R.string.error_sharing_list), Toast.LENGTH_SHORT).show();
            }

            // This line runs after success, after a server error and after a parse failure.
            pd.dismiss();
        }
    }
}
