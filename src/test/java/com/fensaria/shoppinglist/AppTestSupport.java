package com.fensaria.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fensaria.shoppinglist.activities.SplashScreenActivity;
import com.fensaria.shoppinglist.utils.HttpUtil;
import com.fensaria.shoppinglist.utils.SharedUtil;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Starts a fresh backend stand-in for each test, and drives the app as a user and Android do. */
public abstract class AppTestSupport {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Started for each test, so data from one test never reaches the next. Ids such as
        // category 1 depend on this.
        backend = Backend.start();
        // Robolectric resets Android's state between tests, not the support library's: drop the Snackbar queue of the test before
        ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected int idUser;
    protected String token;

    /** Saves a new user's session and starts the app. */
    protected AppCompatActivity signIn(String username) throws Exception {
        JSONObject session = saveSession(username);
        // These fields let newList and newArticle act as this user.
        idUser = session.getJSONObject("user").getInt("idUser");
        token = session.getString("token");
        return launch();
    }

    protected int newList(String name) throws Exception {
        // Values go into the form body unencoded, so names passed here must not contain & or =.
        return call("POST", "lists", "idUser=" + idUser + "&listName=" + name + "&picture=", token).getInt("idList");
    }

    protected int newArticle(String name, int idCategory) throws Exception {
        // The backend answers with the new article's id under "item".
        return call("POST", "items", "idUser=" + idUser + "&itemName=" + name + "&picture=&idCategory=" + idCategory, token).getInt("item");
    }

    /** The texts of the rows that a list screen shows. */
    public static List<String> rows(AppCompatActivity activity, int recycler, int text, int count) {
        // Waits for the exact count, so a list still loading is not read half full.
        waitFor(() -> {
            RecyclerView list = (RecyclerView) activity.findViewById(recycler);
            return list != null && list.getAdapter().getItemCount() == count;
        });
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            TextView view = row(activity, recycler, i).findViewById(text);
            // A row without this text view, such as a header in a mixed list, gives "" so
            // positions still line up.
            texts.add(view == null ? "" : view.getText().toString());
        }
        return texts;
    }

    /** Runs the main looper until the condition holds, while the app's AsyncTasks work. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall time. Each pass moves the main looper's clock on by 10 ms, so
        // delayed posts also run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits until the app's AsyncTasks have done their background work, then runs what they hand back. */
    public static void drainTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in order, so this count-down comes only after every earlier
        // task's background work.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("timed out", done.await(10, TimeUnit.SECONDS));
        // The tasks' results are posted to the main looper and are handled only when it idles
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the backend as the app does and returns its answer. */
    public static JSONObject call(String method, String path, String params, String token) throws Exception {
        // Uses the app's own HttpUtil, so a failed call returns "KO" and the JSONObject
        // constructor throws.
        return new JSONObject(new HttpUtil().makeRequest("http://server.example:10010/" + path, params, method,
                "application/x-www-form-urlencoded", token));
    }

    /** Registers a user on the backend and returns its answer: token and user. */
    public static JSONObject register(String username) throws Exception {
        return call("POST", "users", "username=" + username + "&mail=" + username + "@mail.example&password=secret&pushCode=x", "");
    }

    /** Registers a user and saves the session as the login screen does. */
    public static JSONObject saveSession(String username) throws Exception {
        JSONObject session = register(username);
        SharedUtil shared = new SharedUtil(RuntimeEnvironment.getApplication());
        // Same keys the app reads at start. The user is stored as its JSON text.
        shared.setSharedString("token", session.getString("token"));
        shared.setSharedString("user", session.getString("user"));
        return session;
    }

    /** Starts the app as Android's launcher does and returns the activity it opens, once its first screen has loaded. */
    public static AppCompatActivity launch() {
        // setup runs create, start and resume. The splash screen then asks for the next activity,
        // which follow starts.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AppCompatActivity activity = follow();
        waitFor(() -> {
            // The progress bar is gone or hidden once the first screen's data has arrived.
            View progress = activity.findViewById(R.id.progressBarLayout);
            return progress == null || progress.getVisibility() == View.GONE;
        });
        return activity;
    }

    /** Starts the activity that the app asked for last. */
    @SuppressWarnings("unchecked")
    public static AppCompatActivity follow() {
        // The intent is taken off the queue. If the app started nothing, it is null and this
        // throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return (AppCompatActivity) Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks an entry of the drawer's menu. */
    public static void navigate(AppCompatActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.mNavigationView)).getMenu().performIdentifierAction(item, 0);
    }

    public static Fragment fragment(AppCompatActivity activity, int container) {
        // commit is asynchronous, so the container may still hold the old fragment until pending
        // transactions run.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** The row of a list screen, once the list has been loaded and laid out. */
    public static View row(AppCompatActivity activity, int recycler, int position) {
        waitFor(() -> {
            RecyclerView list = (RecyclerView) activity.findViewById(recycler);
            // A view holder exists only after layout, so this waits for both loading and layout.
            return list != null && list.findViewHolderForAdapterPosition(position) != null;
        });
        RecyclerView list = (RecyclerView) activity.findViewById(recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the entry with the given title from its context menu, if it has one. */
    public static boolean contextMenu(Activity activity, View row, int title) {
        // Builds the menu that a long press would build, without showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(title))) {
                // Sent as a context-menu selection so the screen's own item handler runs.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                return true;
            }
        }
        // false lets tests check that a row offers no such entry.
        return false;
    }

    /** Answers the image picker and the cropper that a tap on a form's picture opens. */
    public static void pickPicture(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The picker must be the next activity started for a result. The cropper follows only
        // after its answer.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The cropper's answer carries back the output URI the app chose.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    /** The width of the picture that an image view shows: 480 for a saved picture, unlike the placeholder. */
    public static int shownWidth(View view) {
        // Throws ClassCastException if the view shows anything other than a bitmap.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth();
    }

    /** Whether a shown view holds the text, such as a Snackbar's. */
    public static boolean shows(View view, String text) {
        // isShown needs the view and all its ancestors to be visible, so hidden texts do not
        // count.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean shows(Activity activity, int text) {
        // Searching from the decor view also finds views outside the content, such as a Snackbar.
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }
}
