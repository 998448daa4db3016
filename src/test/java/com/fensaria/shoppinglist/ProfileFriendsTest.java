/*
 * Robolectric tests that drive the profile screen, the friends tabs and the friend-request answer
 * screen through the app's own views. Each test then checks the result twice: on screen, and
 * through direct REST calls made with `call`, using the `idUser` and `token` fields inherited from
 * `AppTestSupport`. The `tab` helper finds the fragment of one tab and waits until its list is
 * bound. The `friends` helper asks the backend whether a given user is a friend. The `answer`
 * helper opens `AcceptFriendActivity` with the two extras that activity reads.
 */
package com.fensaria.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fensaria.shoppinglist.activities.AcceptFriendActivity;
import com.fensaria.shoppinglist.activities.SplashScreenActivity;
import com.fensaria.shoppinglist.activities.TabsActivity;
import com.fensaria.shoppinglist.fragments.FriendsFragment;
import com.fensaria.shoppinglist.fragments.UpdateProfileFragment;
import com.fensaria.shoppinglist.fragments.UsersFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The profile, the friends tabs and answering a friend request. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFriendsTest extends AppTestSupport {

    /**
     * The drawer header text is read again after a profile save and after a relaunch, so it shows
     * what the app currently keeps for the user.
     */
    private static String drawerName(AppCompatActivity main) {
        return ((TextView) main.findViewById(R.id.mDrawerName)).getText().toString();
    }

    /** The list of one tab, once loaded with the given number of users. */
    private static RecyclerView tab(AppCompatActivity tabs, Class<? extends Fragment> type, int count) {
        // Takes the first attached fragment of the requested type; if none is attached, the loop
        // ends and an `AssertionError` is thrown.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.listsRecyclerView);
                // The count alone can be right before layout binds any row. Callers read row 0
                // next, so the wait also needs a view holder at position 0. With a count of 0 no
                // row exists, so only the count is checked.
                waitFor(() -> list.getAdapter().getItemCount() == count && (count == 0 || list.findViewHolderForAdapterPosition(0) != null));
                return list;
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private boolean friends(int idFriend) throws Exception {
        // Looks for the text `"idUser":<id>` in the serialized friends array instead of parsing
        // each entry. This relies on the array being printed with no space after the colon.
        return call("GET", "users/" + idUser + "/friends", "", token).getJSONArray("users").toString().contains("\"idUser\":" + idFriend);
    }

    @Test
    public void profileIsSavedAndShownInTheDrawer() throws Exception {
        AppCompatActivity main = signIn("ana");
        assertEquals("ana", drawerName(main));
        navigate(main, R.id.navigation_profile);
        assertTrue(fragment(main, R.id.fragment_lists_container) instanceof UpdateProfileFragment);

        EditText name = (EditText) main.findViewById(R.id.textName);
        EditText mail = (EditText) main.findViewById(R.id.textMail);
        // A name of a single space is expected to be refused as empty, with the fields-empty
        // toast.
        name.setText(" ");
        main.findViewById(R.id.butUpdateProfile).performClick();
        assertEquals(main.getString(R.string.error_fields_empty), ShadowToast.getTextOfLatestToast());
        name.setText("anita");
        mail.setText("");
        main.findViewById(R.id.butUpdateProfile).performClick();
        // `showedToast` searches every toast shown so far, not only the latest one.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_email_empty)));

        mail.setText("anita@mail.example");
        ((EditText) main.findViewById(R.id.textPass)).setText("nueva");
        // Tapping the image and then `pickPicture` supply a new picture before the save, so the
        // drawer image is expected at the 480 width checked below.
        main.findViewById(R.id.profileImage).performClick();
        pickPicture(main);
        main.findViewById(R.id.butUpdateProfile).performClick();
        // The save answer arrives asynchronously, so the test waits for the drawer name to change
        // before asserting.
        waitFor(() -> drawerName(main).equals("anita"));
        assertEquals(480, shownWidth(main.findViewById(R.id.mDrawerImage)));
        // Logging in with the new name and password proves the backend stored both, not just the
        // screen.
        assertEquals("anita", call("POST", "token", "username=anita&password=nueva", "").getJSONObject("user").getString("username"));

        main.finish();
        // A fresh launch must show the new name and picture from what the app saved, since the old
        // activity is finished.
        AppCompatActivity again = launch();
        assertEquals("anita", drawerName(again));
        assertEquals(480, shownWidth(again.findViewById(R.id.mDrawerImage)));

        // Turning the screen before the answer comes
        navigate(again, R.id.navigation_profile);
        // Called only so the profile fragment is in place before the save button is tapped.
        fragment(again, R.id.fragment_lists_container);
        again.findViewById(R.id.butUpdateProfile).performClick();
        // Recreating the activity while the save is still pending, then running the queued work,
        // passes as long as nothing throws.
        again.recreate();
        drainTasks();
    }

    @Test
    public void friendsTabsSendRequestsAndRemoveFriends() throws Exception {
        // Bob registers first so that he is the one user in ana's users tab.
        JSONObject bob = register("bob");
        int idBob = bob.getJSONObject("user").getInt("idUser");
        AppCompatActivity main = signIn("ana");
        navigate(main, R.id.navigation_friends);
        // `follow` starts the activity that the navigation asked for.
        AppCompatActivity tabs = follow();
        assertTrue(tabs instanceof TabsActivity);
        TabLayout tabLayout = (TabLayout) tabs.findViewById(R.id.mTabLayout);
        assertEquals(2, tabLayout.getTabCount());
        assertEquals(tabs.getString(R.string.tabs_users), tabLayout.getTabAt(1).getText().toString());

        tab(tabs, FriendsFragment.class, 0);
        RecyclerView users = tab(tabs, UsersFragment.class, 1);
        // Both taps hit the same row view. The first is expected to empty the list at once, as the
        // immediate count check shows. The second must neither fail nor send a second request.
        View add = users.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgAddFriend);
        add.performClick();
        // A second quick tap lands before the emptied list is laid out again
        add.performClick();
        assertEquals(0, users.getAdapter().getItemCount());
        // Once ana's request reaches the backend, ana no longer appears among bob's other users.
        // Any failed call counts as "not yet", so the wait retries.
        waitFor(() -> {
            try {
                return call("GET", "users/" + idBob + "/all_users", "", bob.getString("token")).getJSONArray("users").length() == 0;
            } catch (Exception e) {
                return false;
            }
        });

        // Bob confirms with `confirmed=1`, which turns ana's pending request into a friendship.
        call("POST", "users/" + idBob + "/friends", "idFriend=" + idUser + "&confirmed=1", bob.getString("token"));
        tabs.finish();
        // Reopening the tabs makes the friends tab load again, now with bob in it.
        navigate(main, R.id.navigation_friends);
        AppCompatActivity again = follow();
        RecyclerView friends = tab(again, FriendsFragment.class, 1);
        View remove = friends.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgRemoveFriend);
        remove.performClick();
        remove.performClick();
        // Waits until the removal reaches the backend, checked from ana's side.
        waitFor(() -> {
            try {
                return !friends(idBob);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private AcceptFriendActivity answer(int idFriend) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcceptFriendActivity.class)
                .putExtra("ID_FRIEND", idFriend).putExtra("MESSAGE", "ana quiere ser tu amiga");
        // `setup` runs the activity up to resumed, so the message text is already in place for the
        // check below.
        AcceptFriendActivity activity = Robolectric.buildActivity(AcceptFriendActivity.class, intent).setup().get();
        assertEquals("ana quiere ser tu amiga", ((TextView) activity.findViewById(R.id.txtMessage)).getText().toString());
        return activity;
    }

    @Test
    public void acceptingAFriendRequestMakesFriends() throws Exception {
        JSONObject ana = register("ana");
        int idAna = ana.getJSONObject("user").getInt("idUser");
        // With no saved session, accepting goes back to the start
        answer(idAna).findViewById(R.id.butAccept).performClick();
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        signIn("bob");
        // After `signIn`, `idUser` is bob's id, so this stores a request from ana to bob.
        call("POST", "users/" + idAna + "/friends", "idFriend=" + idUser + "&confirmed=0", ana.getString("token"));
        // Clears the activities started so far, so that the checks below see only what answering
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        answer(idAna).findViewById(R.id.butAccept).performClick();
        // Accepting waits on a network answer, so the test waits for the next started activity.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(friends(idAna));
    }

    @Test
    public void rejectingAFriendRequestGoesBackToTheStart() throws Exception {
        JSONObject ana = register("ana");
        int idAna = ana.getJSONObject("user").getInt("idUser");
        signIn("bob");
        call("POST", "users/" + idAna + "/friends", "idFriend=" + idUser + "&confirmed=0", ana.getString("token"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        AcceptFriendActivity activity = answer(idAna);
        // Cancel must finish the screen and go to the splash screen without making ana and bob
        // friends.
        activity.findViewById(R.id.butCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!friends(idAna));
    }
}
