/*
 * Drives the categories and articles screens through the drawer and the lists, and checks each
 * step on screen and, where it matters, on the backend. Each test signs in a new user whose
 * categories start with a single one named General. Forms are filled and sent by save.
 * saveAndLeave sends a form but presses back at once, so the answer reaches a form that is already
 * gone; drainTasks then runs that answer, and the test passes only if nothing throws.
 */
package com.fensaria.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.fensaria.shoppinglist.fragments.AddArticleFragment;
import com.fensaria.shoppinglist.fragments.AddCategoryFragment;
import com.fensaria.shoppinglist.fragments.ArticlesFragment;
import com.fensaria.shoppinglist.fragments.CategoriesFragment;
import com.fensaria.shoppinglist.fragments.ListDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Categories, their articles, pictures, and putting articles on a list. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends AppTestSupport {

    /**
     * The view that holds each screen's fragment; fragment() reads the screen now shown from it.
     */
    private static final int CONTAINER = R.id.fragment_lists_container;

    /** Opens the user's categories from the drawer. */
    private static void openCategories(AppCompatActivity main) {
        navigate(main, R.id.navigation_articles);
        assertTrue(fragment(main, CONTAINER) instanceof CategoriesFragment);
    }

    /**
     * Types the name into the open form and taps its save button. An empty name leaves the form
     * open with an error toast, as the tests check.
     */
    private static void save(AppCompatActivity main, String name) {
        ((EditText) main.findViewById(R.id.textName)).setText(name);
        main.findViewById(R.id.butAdd).performClick();
    }

    /** Saves the open form and goes back before the answer comes. */
    private static void saveAndLeave(AppCompatActivity main, String name) throws InterruptedException {
        // Runs the pending transactions first, so the form just asked for is attached and its
        // fields can be found.
        fragment(main, CONTAINER);
        save(main, name);
        // Pressed before the main looper idles, so the save's answer is handed back only after the
        // form has been popped.
        main.onBackPressed();
        assertTrue(fragment(main, CONTAINER) instanceof CategoriesFragment);
        // Lets the save's background work finish and runs its result, which no longer finds the
        // form on screen.
        drainTasks();
    }

    @Test
    public void articleIsAddedToTheListFromItsDetail() throws Exception {
        AppCompatActivity main = signIn("ana");
        newList("Fruta");
        newArticle("Leche", 1);
        // The list and the article are made directly on the backend, so the app is closed and
        // launched again to load them.
        main.onBackPressed();
        AppCompatActivity again = launch();

        // Opens the detail of the only list; its add button then shows the categories to pick
        // from.
        row(again, R.id.listsRecyclerView, 0).performClick();
        assertTrue(fragment(again, CONTAINER) instanceof ListDetailFragment);
        again.findViewById(R.id.butAddList).performClick();
        assertEquals(List.of("General"), rows(again, R.id.recyclerView, R.id.txtName, 1));
        row(again, R.id.recyclerView, 0).performClick();
        assertTrue(fragment(again, CONTAINER) instanceof ArticlesFragment);
        assertEquals(List.of("Leche"), rows(again, R.id.recyclerView, R.id.txtName, 1));
        // Tapping the article puts it on the open list and returns to the detail once the backend
        // answers, hence the wait.
        row(again, R.id.recyclerView, 0).performClick();
        waitFor(() -> fragment(again, CONTAINER) instanceof ListDetailFragment);
        // The detail holds a header row and an article row. rows() gives an empty text where a row
        // lacks the view, so headers are read through txtName and articles through txtArticleName.
        assertEquals(List.of("General", ""), rows(again, R.id.articlesRecyclerView, R.id.txtName, 2));
        assertEquals(List.of("", "Leche"), rows(again, R.id.articlesRecyclerView, R.id.txtArticleName, 2));

        // Leaving the articles before the answer comes
        again.findViewById(R.id.butAddList).performClick();
        // Each fragment() call runs the pending switch, so that the next row tapped belongs to the
        // new screen.
        fragment(again, CONTAINER);
        row(again, R.id.recyclerView, 0).performClick();
        fragment(again, CONTAINER);
        row(again, R.id.recyclerView, 0).performClick();
        // Back goes to the categories while adding the article is still unanswered.
        again.onBackPressed();
        assertTrue(fragment(again, CONTAINER) instanceof CategoriesFragment);
        drainTasks();
    }

    @Test
    public void categoriesAreAddedEditedAndDeleted() throws Exception {
        AppCompatActivity main = signIn("ana");
        openCategories(main);
        assertEquals(List.of("General"), rows(main, R.id.recyclerView, R.id.txtName, 1));
        // The default category offers no edit entry; the long press shows a message instead.
        assertFalse(contextMenu(main, row(main, R.id.recyclerView, 0), R.string.context_menu_edit));
        waitFor(() -> shows(main, R.string.message_default_category));

        main.findViewById(R.id.butAdd).performClick();
        assertTrue(fragment(main, CONTAINER) instanceof AddCategoryFragment);
        save(main, "");
        assertEquals(main.getString(R.string.error_category_name), ShadowToast.getTextOfLatestToast());
        save(main, "Frutas");
        assertEquals(List.of("General", "Frutas"), rows(main, R.id.recyclerView, R.id.txtName, 2));

        // Edit reopens the same form for row 1. Saving renames the category, and the wait covers
        // the backend's answer.
        contextMenu(main, row(main, R.id.recyclerView, 1), R.string.context_menu_edit);
        assertTrue(fragment(main, CONTAINER) instanceof AddCategoryFragment);
        save(main, "Fruta");
        waitFor(() -> fragment(main, CONTAINER) instanceof CategoriesFragment);
        assertEquals(List.of("General", "Fruta"), rows(main, R.id.recyclerView, R.id.txtName, 2));

        // The category id passed is idUser + 1, which the test takes as the id of the category it
        // just added; the refused delete that follows depends on the article being in it.
        int idArticle = newArticle("Manzana", idUser + 1);
        contextMenu(main, row(main, R.id.recyclerView, 1), R.string.context_menu_delete);
        waitFor(() -> shows(main, R.string.error_category_no_empty));
        // Once the article is removed on the backend, the same delete goes through.
        call("DELETE", "items/" + idArticle, "", token);
        contextMenu(main, row(main, R.id.recyclerView, 1), R.string.context_menu_delete);
        assertEquals(List.of("General"), rows(main, R.id.recyclerView, R.id.txtName, 1));

        // Leaving the form before the answer comes
        main.findViewById(R.id.butAdd).performClick();
        saveAndLeave(main, "Verdura");
    }

    @Test
    public void articlesOfACategoryAreAddedEditedAndDeleted() throws Exception {
        AppCompatActivity main = signIn("ana");
        openCategories(main);
        // General starts with no articles, so the screen shows its empty message.
        row(main, R.id.recyclerView, 0).performClick();
        assertTrue(fragment(main, CONTAINER) instanceof ArticlesFragment);
        waitFor(() -> shows(main, R.string.message_no_articles));

        main.findViewById(R.id.butAdd).performClick();
        assertTrue(fragment(main, CONTAINER) instanceof AddArticleFragment);
        save(main, "");
        assertEquals(main.getString(R.string.error_article_name), ShadowToast.getTextOfLatestToast());
        save(main, "Leche");
        waitFor(() -> fragment(main, CONTAINER) instanceof ArticlesFragment);
        assertEquals(List.of("Leche"), rows(main, R.id.recyclerView, R.id.txtName, 1));

        contextMenu(main, row(main, R.id.recyclerView, 0), R.string.context_menu_edit);
        assertTrue(fragment(main, CONTAINER) instanceof AddArticleFragment);
        save(main, "Leche entera");
        waitFor(() -> fragment(main, CONTAINER) instanceof ArticlesFragment);
        assertEquals(List.of("Leche entera"), rows(main, R.id.recyclerView, R.id.txtName, 1));

        // A tap with no list open puts the article on no list
        row(main, R.id.recyclerView, 0).performClick();
        // Deletes through the context menu. The backend check then confirms that category 1,
        // General here, has no articles left.
        contextMenu(main, row(main, R.id.recyclerView, 0), R.string.context_menu_delete);
        waitFor(() -> shows(main, R.string.message_article_deleted));
        assertEquals(0, call("GET", "categories/1/items", "", token).getJSONArray("articles").length());

        main.onBackPressed();
        assertTrue(fragment(main, CONTAINER) instanceof CategoriesFragment);

        // Leaving the form before the answer comes
        row(main, R.id.recyclerView, 0).performClick();
        fragment(main, CONTAINER);
        main.findViewById(R.id.butAdd).performClick();
        saveAndLeave(main, "Pan");
    }

    @Test
    public void pickedPictureIsSavedAndShownInTheRow() throws Exception {
        AppCompatActivity main = signIn("ana");
        openCategories(main);
        main.findViewById(R.id.butAdd).performClick();
        fragment(main, CONTAINER);
        // The picture tap opens the picker; pickPicture answers it and the cropper before the
        // save.
        main.findViewById(R.id.image).performClick();
        pickPicture(main);
        save(main, "Frutas");
        rows(main, R.id.recyclerView, R.id.txtName, 2);
        // The new category comes second in the backend's answer, after General, and must carry a
        // non-empty image text.
        assertFalse(call("GET", "users/" + idUser + "/categories", "", token).getJSONArray("categories")
                .getJSONObject(1).getString("image").isEmpty());
        assertEquals(480, shownWidth(row(main, R.id.recyclerView, 1).findViewById(R.id.img)));
    }
}
