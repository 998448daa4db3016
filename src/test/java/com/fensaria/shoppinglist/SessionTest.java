/*
 * Robolectric tests of the start and session flow. They cover which screen a launch shows with and
 * without a saved session, registering, logging in with a wrong and then a right password, and
 * logging out. Results are checked on screen and in the values the app keeps in `SharedUtil`, read
 * through the `saved` helper.
 */
package com.fensaria.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.google.gson.Gson;
import com.fensaria.shoppinglist.activities.LoginActivity;
import com.fensaria.shoppinglist.activities.MainActivity;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.fragments.ListsFragment;
import com.fensaria.shoppinglist.fragments.RegisterFragment;
import com.fensaria.shoppinglist.utils.SharedUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start, register, log in, log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestSupport {

    private static void type(AppCompatActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Waits for the activity that the app starts next and starts it. */
    private static AppCompatActivity next() {
        // The app starts its next activity only after an asynchronous answer. This waits until one
        // has been requested, then `follow` starts it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return follow();
    }

    private static String saved(String key) {
        // Reads the stored value directly, so the checks see what the app persisted rather than
        // what a screen shows.
        return new SharedUtil(RuntimeEnvironment.getApplication()).getSharedString(key);
    }

    @Test
    public void startWithoutSessionShowsLogin() {
        assertTrue(launch() instanceof LoginActivity);
    }

    @Test
    public void startWithSavedSessionShowsLists() throws Exception {
        // `saveSession` runs before the launch, so the start screen finds a session and opens the
        // lists.
        saveSession("ana");
        AppCompatActivity main = launch();
        assertTrue(main instanceof MainActivity);
        assertTrue(fragment(main, R.id.fragment_lists_container) instanceof ListsFragment);
    }

    @Test
    public void registerOpensListsAndATakenNameIsRefused() {
        AppCompatActivity login = launch();
        login.findViewById(R.id.butRegister).performClick();
        assertTrue(fragment(login, R.id.fragment_login_container) instanceof RegisterFragment);
        // The `&` in the name checks that it survives the request, because the saved user must
        // hold exactly `ana&co`.
        type(login, R.id.textName, "ana&co");
        type(login, R.id.textMail, "ana@mail.example");
        type(login, R.id.textPass, "secret");
        login.findViewById(R.id.butRegister).performClick();
        assertTrue(next() instanceof MainActivity);
        assertEquals("ana&co", new Gson().fromJson(saved("user"), User.class).getUsername());

        // Registering again with the same fields uses a name that is now taken, so the
        // register-error toast is expected.
        login.findViewById(R.id.butRegister).performClick();
        waitFor(() -> login.getString(R.string.error_register).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logInOpensListsAndAWrongPasswordIsRefused() throws Exception {
        register("ana");
        AppCompatActivity login = launch();
        type(login, R.id.textName, "ana");
        type(login, R.id.textPass, "wrong");
        login.findViewById(R.id.butLogin).performClick();
        // A wrong password must give the incorrect-login toast, which appears only after the
        // answer comes back.
        waitFor(() -> login.getString(R.string.error_incorrect_login).equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.textPass, "secret");
        login.findViewById(R.id.butLogin).performClick();
        assertTrue(next() instanceof MainActivity);
        // A successful login must leave a non-empty token in storage.
        assertTrue(!saved("token").isEmpty());
    }

    @Test
    public void logOutClearsTheSessionAndShowsLogin() throws Exception {
        AppCompatActivity main = signIn("ana");
        // Logging out must finish the main screen, store an empty token and open the login screen.
        // A fresh launch must then show the login screen too.
        navigate(main, R.id.navigation_logout);
        assertTrue(main.isFinishing());
        assertEquals("", saved("token"));
        assertTrue(follow() instanceof LoginActivity);
        assertTrue(launch() instanceof LoginActivity);
    }
}
