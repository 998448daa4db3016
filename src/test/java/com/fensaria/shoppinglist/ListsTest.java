/*
 * Checks the lists screen and what hangs off it: loading, the add and edit form, deleting, sharing
 * with a friend, the detail of one list, and back navigation with the drawer. Data a test needs in
 * advance is created on the backend with call, newList and newArticle. The app is then closed and
 * launched again so that it loads that data. Results are checked in the views, through rows and
 * detail, and on the backend.
 */
package com.fensaria.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.fensaria.shoppinglist.fragments.AddListFragment;
import com.fensaria.shoppinglist.fragments.ListDetailFragment;
import com.fensaria.shoppinglist.fragments.ListsFragment;
import com.fensaria.shoppinglist.fragments.ShareListFragment;
import com.fensaria.shoppinglist.utils.SharedUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The user's lists, their forms, sharing, the detail and back navigation. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTestSupport {

    @Test
    public void listsShowOnlyTheUsersLists() throws Exception {
        JSONObject bob = register("bob");
        call("POST", "lists", "idUser=" + bob.getJSONObject("user").getInt("idUser") + "&listName=Bob&picture=", bob.getString("token"));
        AppCompatActivity main = signIn("ana");
        // Bob already has a list on the backend, yet Ana's first screen reports that she has none.
        waitFor(() -> shows(main, R.string.message_no_lists));

        newList("Fruta");
        // Back closes the first activity; a fresh launch loads the list made on the backend.
        main.onBackPressed();
        AppCompatActivity again = launch();
        assertEquals(List.of("Fruta"), rows(again, R.id.listsRecyclerView, R.id.txtListName, 1));
    }

    @Test
    public void aRefusedTokenShowsTheErrorInsteadOfLists() throws Exception {
        saveSession("ana");
        // The saved session now holds a token that the backend does not know, so loading the lists
        // fails and a toast reports it.
        new SharedUtil(RuntimeEnvironment.getApplication()).setSharedString("token", "expired");
        AppCompatActivity main = launch();
        waitFor(() -> main.getString(R.string.lists_error_getting).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newAndEditedListsAreSaved() throws Exception {
        AppCompatActivity main = signIn("ana");
        main.findViewById(R.id.butAddList).performClick();
        assertTrue(fragment(main, R.id.fragment_lists_container) instanceof AddListFragment);
        // Saving with no name stays on the form with an error toast.
        main.findViewById(R.id.butAdd).performClick();
        assertEquals(main.getString(R.string.error_list_name), ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.textName)).setText("Fruta");
        main.findViewById(R.id.image).performClick();
        pickPicture(main);
        main.findViewById(R.id.butAdd).performClick();
        assertEquals(List.of("Fruta"), rows(main, R.id.listsRecyclerView, R.id.txtListName, 1));
        // 480 is the width of the saved picture, so the row shows that picture and not the
        // placeholder.
        assertEquals(480, shownWidth(row(main, R.id.listsRecyclerView, 0).findViewById(R.id.imgList)));

        contextMenu(main, row(main, R.id.listsRecyclerView, 0), R.string.context_menu_edit);
        assertTrue(fragment(main, R.id.fragment_lists_container) instanceof AddListFragment);
        // The edit form comes filled with the list's current name.
        EditText name = (EditText) main.findViewById(R.id.textName);
        assertEquals("Fruta", name.getText().toString());
        name.setText("Verdura");
        main.findViewById(R.id.butAdd).performClick();
        waitFor(() -> fragment(main, R.id.fragment_lists_container) instanceof ListsFragment);
        assertEquals(List.of("Verdura"), rows(main, R.id.listsRecyclerView, R.id.txtListName, 1));
        // The backend still has one list: editing changed the existing list and added no other.
        assertEquals(1, call("GET", "users/" + idUser + "/lists", "", token).getJSONArray("lists").length());

        // Leaving the form before the answer comes
        main.findViewById(R.id.butAddList).performClick();
        fragment(main, R.id.fragment_lists_container);
        ((EditText) main.findViewById(R.id.textName)).setText("Carne");
        main.findViewById(R.id.butAdd).performClick();
        // Back runs before the answer; drainTasks then runs that answer against a form that is
        // gone.
        main.onBackPressed();
        assertTrue(fragment(main, R.id.fragment_lists_container) instanceof ListsFragment);
        drainTasks();
    }

    @Test
    public void deletingAListLeavesIt() throws Exception {
        AppCompatActivity main = signIn("ana");
        newList("Fruta");
        newList("Verdura");
        main.onBackPressed();
        AppCompatActivity again = launch();
        // Row 0 is Fruta, the first list made, as the remaining Verdura shows.
        contextMenu(again, row(again, R.id.listsRecyclerView, 0), R.string.context_menu_delete);
        assertEquals(List.of("Verdura"), rows(again, R.id.listsRecyclerView, R.id.txtListName, 1));
        assertEquals(1, call("GET", "users/" + idUser + "/lists", "", token).getJSONArray("lists").length());
    }

    @Test
    public void sharedListReachesTheFriend() throws Exception {
        JSONObject bob = register("bob");
        int idBob = bob.getJSONObject("user").getInt("idUser");
        AppCompatActivity main = signIn("ana");
        // Friendship is set from both sides, with Ana asking with confirmed=0 and Bob answering
        // with confirmed=1, so Bob appears among the users to share with.
        call("POST", "users/" + idUser + "/friends", "idFriend=" + idBob + "&confirmed=0", token);
        call("POST", "users/" + idBob + "/friends", "idFriend=" + idUser + "&confirmed=1", bob.getString("token"));
        newList("Fruta");
        main.onBackPressed();
        AppCompatActivity again = launch();

        contextMenu(again, row(again, R.id.listsRecyclerView, 0), R.string.context_menu_share);
        assertTrue(fragment(again, R.id.fragment_lists_container) instanceof ShareListFragment);
        // The share screen reuses listsRecyclerView and shows Bob as the only friend.
        assertEquals(List.of("bob"), rows(again, R.id.listsRecyclerView, R.id.txtName, 1));
        View share = row(again, R.id.listsRecyclerView, 0).findViewById(R.id.imgShare);
        share.performClick();
        // A second quick tap lands before the emptied list is laid out again
        share.performClick();
        // The wait ends on the shared toast; Bob's own lists must then start with Fruta.
        waitFor(() -> again.getString(R.string.list_shared).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Fruta", call("GET", "users/" + idBob + "/lists", "", bob.getString("token"))
                .getJSONArray("lists").getJSONObject(0).getString("name"));
    }

    @Test
    public void detailGroupsArticlesAndTicksThemBought() throws Exception {
        AppCompatActivity main = signIn("ana");
        int idList = newList("Fruta");
        // Ends as the id of Pan, the last article added, which the PUT below marks bought.
        int item = 0;
        for (String name : new String[] {"Leche", "Pan"}) {
            item = newArticle(name, 1);
            call("POST", "lists/" + idList + "/items", "idArticle=" + item, token);
        }
        // newStatus=0 moves Pan to the bought group before the app loads the list.
        call("PUT", "lists/" + idList + "/items/" + item, "newStatus=0", token);
        main.onBackPressed();
        AppCompatActivity again = launch();

        row(again, R.id.listsRecyclerView, 0).performClick();
        assertTrue(fragment(again, R.id.fragment_lists_container) instanceof ListDetailFragment);
        // Four rows: the General header, Leche, the Comprado header, then Pan.
        assertEquals(List.of("General", "Leche", "Comprado", "Pan"), detail(again, 4));

        // Tapping Leche marks it bought. General is now empty and drops out, which leaves three
        // rows.
        row(again, R.id.articlesRecyclerView, 1).performClick();
        assertEquals(List.of("Comprado", "Leche", "Pan"), detail(again, 3));
        // The screen changes first, so this polls until the backend gives enable 0 for the first
        // article of the first group.
        waitFor(() -> {
            try {
                return call("GET", "lists/" + idList + "/items", "", token).getJSONArray("articles")
                        .getJSONObject(0).getJSONArray("articles").getJSONObject(0).getInt("enable") == 0;
            } catch (Exception e) {
                return false;
            }
        });
        // Row 1 is now Leche under Comprado; tapping it again brings back the four rows.
        row(again, R.id.articlesRecyclerView, 1).performClick();
        assertEquals(List.of("General", "Leche", "Comprado", "Pan"), detail(again, 4));

        again.onBackPressed();
        assertTrue(fragment(again, R.id.fragment_lists_container) instanceof ListsFragment);
        // With the drawer open, back only closes it
        DrawerLayout drawer = (DrawerLayout) again.findViewById(R.id.mDrawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        again.onBackPressed();
        assertFalse(again.isFinishing());
        assertTrue(fragment(again, R.id.fragment_lists_container) instanceof ListsFragment);
        // Its closing animation does not run here
        drawer.closeDrawer(GravityCompat.START, false);
        // With the drawer shut and the lists as the first screen, back finishes the activity.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    /** The detail's rows: headers by their name, articles by theirs. */
    private static List<String> detail(AppCompatActivity activity, int count) {
        List<String> texts = new ArrayList<>();
        List<String> headers = rows(activity, R.id.articlesRecyclerView, R.id.txtName, count);
        List<String> articles = rows(activity, R.id.articlesRecyclerView, R.id.txtArticleName, count);
        for (int i = 0; i < count; i++) {
            // Headers have an empty article text and articles an empty header text. For example,
            // row 0 reads "General" and "", giving "General", and row 1 reads "" and "Leche",
            // giving "Leche".
            texts.add(headers.get(i).isEmpty() ? articles.get(i) : headers.get(i));
        }
        return texts;
    }
}
