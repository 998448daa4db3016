/*
 * Models an account with an id, a username, a mail, a password, a date, an image string and a push
 * code, and runs its server calls for login, registration and adding or removing a friend. Each
 * public action starts a new AsyncTask inner class. Each task shows a progress dialog on the UI
 * thread, sends a form-encoded request on a background thread and turns the reply or any failure
 * into a JSONObject. In onPostExecute it reads the error flag, shows toasts and dismisses the
 * dialog. On success, login and registration store the token and the user in SingletonData and
 * through SharedUtil, then open MainActivity.
 */
package com.fensaria.shoppinglist.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.activities.MainActivity;
import com.fensaria.shoppinglist.activities.SplashScreenActivity;
import com.fensaria.shoppinglist.utils.HttpUtil;
import com.fensaria.shoppinglist.utils.SharedUtil;
import com.fensaria.shoppinglist.utils.SingletonData;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private int idUser;
    private String username;
    private String mail;
    private String password;
    private String date;
    private String image;
    private String pushCode;


    /**
     * Starts every string field empty, so the getters return non-null values. Only the id is
     * given.
     */
    public User(int idUser) {
        this.username = "";
        this.idUser = idUser;
        this.mail = "";
        this.password = "";
        this.date = "";
        this.image = "";
        this.pushCode = "";
    }

    /**
     * Uses the same empty defaults, with id 0.
     */
    public User() {
        this.username = "";
        this.idUser = 0;
        this.mail = "";
        this.password = "";
        this.date = "";
        this.image = "";
        this.pushCode = "";
    }

    /**
     * Sets only the five given fields, so date and pushCode are left null, unlike with the other
     * two constructors.
     */
    public User(int idUser, String username, String password, String mail, String image) {
        this.idUser = idUser;
        this.username = username;
        this.password = password;
        this.mail = mail;
        this.image = image;
    }

    public int getId() {
        return idUser;
    }

    public void setId(int id) {
        this.idUser = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String name) {
        this.username = name;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public String getPushCode() {
        return pushCode;
    }

    public void setPushCode(String pushCode) {
        this.pushCode = pushCode;
    }

    /**
     * Sends this User's username and password. On success, the signed-in user becomes the User
     * parsed from the server's reply, not this object.
     */
    public void loginUser(Context context) {
        LoginAsyncTask asyncTask = new LoginAsyncTask(context);
        asyncTask.execute(this);
    }

    /**
     * Sends this User's username, mail and password, plus a push code that the task gets first and
     * stores on this object.
     */
    public void registerUser(Context context) {
        RegisterAsyncTask asyncTask = new RegisterAsyncTask(context);
        asyncTask.execute(this);
    }

    /**
     * The user argument is the friend, and this User's id goes in the URL. confirm is sent
     * unchanged. UsersAdapter passes 0, and a value of 1 also returns the app to
     * SplashScreenActivity on success.
     */
    public void addFriend(User user, Context c, int confirm) {
        AddFriendAsync asyncTask = new AddFriendAsync(c, confirm);
        asyncTask.execute(user);
    }

    /**
     * Asks the server to drop the friendship with user. Only failures are shown to the person
     * using the app.
     */
    public void removeFriend(User user, Context c) {
        RemoveFriendAsync asyncTask = new RemoveFriendAsync(c);
        asyncTask.execute(user);
    }

    //------------------------------------------
    //------------------------------------------
    // HTTP REQUEST
    //------------------------------------------
    //------------------------------------------

    public class LoginAsyncTask extends AsyncTask<User, Integer, JSONObject> {

        private Context context;
        private ProgressDialog pd;
        private User user;

        public LoginAsyncTask(Context contexto) {
            this.context = contexto;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // runs, and context must be able to show a dialog window.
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
            this.user = params[0];

            try {
                // Contruimos parametros de peticion
                String params_string = "username=" + URLEncoder.encode(this.user.getUsername(), "UTF-8") + "&password=" + URLEncoder.encode(this.user.getPassword(), "UTF-8");
                // Construimos url
                String url = "http://api.shopping-backend.example:10010/token";

                // Realizamos llamada
                HttpUtil util = new HttpUtil();
                // Both values are URL-encoded as UTF-8, so spaces or an & cannot break the form
                // body. For example, a password a b&c is sent as a+b%26c. No token exists before
                // login, so an empty one is passed.
                String result = util.makeRequest(url, params_string, "POST",
                        "application/x-www-form-urlencoded", "");

                // Parseamos json
                jsonResult = new JSONObject(result);

            } catch (Exception e) {
                // Any failure in encoding, in the network call or in parsing a reply that is not
                // JSON becomes an empty object, so onPostExecute always gets a non-null result.
                // getBoolean then throws on the missing key, and the general login error is shown.
                jsonResult = new JSONObject();
            }

            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            boolean error = false;
            try {
                // When the server reports an error, the wrong-login toast is shown and error stays
                // false, so only one toast appears. When it reports none, a token and a user JSON
                // string are expected.
                if (result.getBoolean("error")) {
                    // Mostramos error
                    String message = result.getString("message");
                    Log.d("LISTAZO", message);
                    Toast.makeText(context, context.getString(R.string.error_incorrect_login), Toast.LENGTH_SHORT).show();
                } else {
                    String token = result.getString("token");

                    // Obtenemos y parseamos user data
                    Gson gson = new Gson();
                    // If Gson gives null here, the error path runs and nothing is stored.
                    User user = gson.fromJson(result.getString("user"), User.class);

                    if (user != null) {
                        // The token is kept in memory for later calls, such as the friend and
                        // list-member requests. Both values are also saved through SharedUtil
                        // under the keys token and user, with the user kept as its raw JSON text.
                        SingletonData.getInstance().setToken(token);
                        SingletonData.getInstance().setUser(user);

                        SharedUtil shUtil = new SharedUtil(context);
                        shUtil.setSharedString("token", token);
                        shUtil.setSharedString("user", result.getString("user"));

                        // Ir al Main Activity
                        Intent intent = new Intent(context, MainActivity.class);
                        // MainActivity is started only after both stores have been written.
                        context.startActivity(intent);
                    } else {
                        error = true;
                    }
                }
            } catch (JSONException jex) {
                Log.e("LISTAZO", "Error parseando json");
                error = true;
            } catch (Exception e) {
                Log.e("LISTAZO", "Error getting user");
                error = true;
            }

            // error is set only by a null user or a caught exception.
            if (error) {
                Toast.makeText(context, context.getString(R.string.error_login), Toast.LENGTH_SHORT).show();
            }

            // This line runs after success, after a server error and after each caught failure.
            pd.dismiss();
        }
    }

    /**
     * Creates the account, then on success signs the new user in the same way LoginAsyncTask does.
     */
    public class RegisterAsyncTask extends AsyncTask<User, Integer, JSONObject> {

        Context context;
        User user;
        ProgressDialog pd;

        public RegisterAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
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
            this.user = params[0];

            try {
                // GCM registration runs first, on the background thread. If it throws, the catch
                // below returns an empty object and the account request is never sent.
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                String registration_id = gcm.register("YOUR_GCM_SENDER_ID");
                Log.d("LISTAZO", "Registrado en GCM");
                // The push code is stored on the User passed to execute, so the caller's object
                // keeps it.
                this.user.setPushCode(registration_id);

                // Contruimos parametros de peticion
                String reqParams = "username=" + URLEncoder.encode(this.user.getUsername(), "UTF-8") + "&mail="
                        + URLEncoder.encode(this.user.getMail(), "UTF-8") + "&password=" + URLEncoder.encode(this.user.getPassword(), "UTF-8")
                        + "&pushCode=" + URLEncoder.encode(this.user.getPushCode(), "UTF-8");

                // Realizamos llamada
                HttpUtil util = new HttpUtil();
                // All four fields are UTF-8 URL-encoded, and no token is sent, as with login.
                String result = util.makeRequest("http://api.shopping-backend.example:10010/users", reqParams, "POST",
                        "application/x-www-form-urlencoded", "");

                // Parseamos json
                jsonResult = new JSONObject(result);

            } catch (Exception e) {
                jsonResult = new JSONObject();
            }

            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            boolean error = false;
            try {
                // Unlike login, a server error and a local failure both show the same
                // register-error toast, although only a null user or a caught exception sets
                // error.
                if (result.getBoolean("error")) {
                    // Mostramos error
                    String message = result.getString("message");
                    Log.d("LISTAZO", message);
                    Toast.makeText(context, context.getString(R.string.error_register), Toast.LENGTH_SHORT).show();
                } else {
                    String token = result.getString("token");

                    // Obtenemos y parseamos user data
                    Gson gson = new Gson();
                    User user = gson.fromJson(result.getString("user"), User.class);

                    if (user != null) {
                        SingletonData.getInstance().setToken(token);
                        SingletonData.getInstance().setUser(user);

                        SharedUtil shUtil = new SharedUtil(context);
                        shUtil.setSharedString("token", token);
                        shUtil.setSharedString("user", result.getString("user"));

                        // Ir al Main Activity
                        Intent intent = new Intent(context, MainActivity.class);
                        context.startActivity(intent);
                    } else {
                        error = true;
                    }
                }
            } catch (JSONException jex) {
                Log.e("LISTAZO", "Error parseando json");
                error = true;
            } catch (Exception e) {
                Log.e("LISTAZO", "Error getting user");
                error = true;
            }
            if (error) {
                Toast.makeText(context, context.getString(R.string.error_register), Toast.LENGTH_SHORT).show();
            }

            // The dialog is dismissed after every outcome handled above.
            pd.dismiss();
        }
    }

    /**
     * Posts a friend request from this outer User, with a confirmation flag.
     */
    public class AddFriendAsync extends AsyncTask<User, Integer, JSONObject> {

        Context context;
        User user;
        ProgressDialog pd;
        /**
         * Sent to the server unchanged as 0 or 1. A value of 1 also opens SplashScreenActivity on
         * success.
         */
        int confirmed;

        // Para indicar si queremos añadir el amigo ya confirmado o no
        public AddFriendAsync(Context context, int confirmed) {
            this.context = context;
            this.confirmed = confirmed;
        }

        @Override
        protected void onPreExecute() {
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
            this.user = params[0];

            try {
                // Construimos url
                String url = "http://api.shopping-backend.example:10010/users/" + idUser + "/friends";

                // Contruimos parametros de peticion
                String reqParams = "idFriend=" + this.user.getId() + "&confirmed=" + confirmed;

                // Realizamos llamada
                HttpUtil util = new HttpUtil();
                // idUser here is the outer User's id, and the friend's id goes in the body. For
                // example, user 7 adding user 12 unconfirmed sends idFriend=12&confirmed=0 to the
                // path for user 7, together with the stored token.
                String result = util.makeRequest(url, reqParams, "POST",
                        "application/x-www-form-urlencoded", SingletonData.getInstance().getToken());
                Log.d("LISTAZO", result);

                // Parseamos json
                jsonResult = new JSONObject(result);

            } catch (Exception e) {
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
                    Toast.makeText(context, context.getString(R.string.error_adding_friend), Toast.LENGTH_SHORT).show();
                } else {
                    // With 1, success opens SplashScreenActivity. With 0, success shows nothing,
                    // and UsersAdapter has already shown its own toast before the request.
                    if (confirmed == 1) {
                        // Ir al splash screen
                        Intent intent = new Intent(context, SplashScreenActivity.class);
                        context.startActivity(intent);
                    }
                }

            } catch (JSONException jex) {
                Log.e("LISTAZO", "Error parseando json");
                error = true;
            } catch (Exception e) {
                Log.e("LISTAZO", "Error adding friend");
                error = true;
            }
            if (error) {
                Toast.makeText(context, context.getString(R.string.error_adding_friend), Toast.LENGTH_SHORT).show();
            }

            // The dialog is dismissed after success, after a server error and after a caught
            // failure.
            pd.dismiss();
        }
    }

    /**
     * Removes a friendship of this outer User with the User passed to execute.
     */
    public class RemoveFriendAsync extends AsyncTask<User, Integer, JSONObject> {

        Context context;
        User user;
        ProgressDialog pd;

        public RemoveFriendAsync(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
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
            this.user = params[0];

            try {
                // Construimos url
                String url = "http://api.shopping-backend.example:10010/users/" + idUser + "/friends";

                // Contruimos parametros de peticion
                String reqParams = "idFriend=" + this.user.getId();

                // Realizamos llamada
                HttpUtil util = new HttpUtil();
                // Uses the same path as adding a friend. The DELETE method and the idFriend body
                // choose the friendship to remove, and no confirmed value is sent.
                String result = util.makeRequest(url, reqParams, "DELETE",
                        "application/x-www-form-urlencoded", SingletonData.getInstance().getToken());
                Log.d("LISTAZO", result);

                // Parseamos json
                jsonResult = new JSONObject(result);

            } catch (Exception e) {
                jsonResult = new JSONObject();
            }

            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            boolean error = false;
            try {
                // There is no success branch, so a removal that works shows no message. Only a
                // server error or a caught failure shows a toast.
                if (result.getBoolean("error")) {
                    // Mostramos error
                    String message = result.getString("message");
                    Log.d("LISTAZO", message);
                    Toast.makeText(context, context.getString(R.string.error_removing_friend), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException jex) {
                Log.e("LISTAZO", "Error parseando json");
                error = true;
            } catch (Exception e) {
                Log.e("LISTAZO", "Error removing friend");
                error = true;
            }
            if (error) {
                Toast.makeText(context, context.getString(R.string.error_removing_friend), Toast.LENGTH_SHORT).show();
            }

            // This line runs whether the removal worked or failed.
            pd.dismiss();
        }
    }
}
