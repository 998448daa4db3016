package com.fensaria.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.fensaria.shoppinglist.activities.LoginActivity;
import com.fensaria.shoppinglist.activities.MainActivity;
import com.fensaria.shoppinglist.fragments.ListsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: start, register, log in, log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestSupport {

    @Test
    public void startWithoutSessionShowsLogin() {
        assertTrue(launch() instanceof LoginActivity);
    }

    @Test
    public void startWithSavedSessionShowsLists() throws Exception {
        saveSession("ana");
        AppCompatActivity main = launch();
        assertTrue(main instanceof MainActivity);
        assertTrue(fragment(main, R.id.fragment_lists_container) instanceof ListsFragment);
    }

    @Test
    public void logInOpensLists() throws Exception {
        register("ana");
        AppCompatActivity login = launch();
        ((EditText) login.findViewById(R.id.textName)).setText("ana");
        ((EditText) login.findViewById(R.id.textPass)).setText("secret");
        login.findViewById(R.id.butLogin).performClick();
        waitFor(() -> org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(follow() instanceof MainActivity);
    }
}
