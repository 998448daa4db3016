package com.fensaria.shoppinglist.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.List;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.fragments.AddArticleFragment;
import com.fensaria.shoppinglist.fragments.AddCategoryFragment;
import com.fensaria.shoppinglist.fragments.AddListFragment;
import com.fensaria.shoppinglist.fragments.ArticlesFragment;
import com.fensaria.shoppinglist.fragments.CategoriesFragment;
import com.fensaria.shoppinglist.fragments.ListDetailFragment;
import com.fensaria.shoppinglist.fragments.ListsFragment;
import com.fensaria.shoppinglist.fragments.ShareListFragment;
import com.fensaria.shoppinglist.fragments.UpdateProfileFragment;
import com.fensaria.shoppinglist.utils.FragmentUtil;
import com.fensaria.shoppinglist.utils.SharedUtil;
import com.fensaria.shoppinglist.utils.SingletonData;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Activity que es responsable de lanzar los Fragments: {@link ListsFragment}, {@link ListDetailFragment}, {@link AddListFragment}, {@link UpdateProfileFragment}, {@link CategoriesFragment}, {@link AddCategoryFragment}, {@link ArticlesFragment} y {@link AddArticleFragment}
 *
 * @see ListsFragment
 * @see ListDetailFragment
 * @see AddListFragment
 * @see UpdateProfileFragment
 * @see CategoriesFragment
 * @see AddCategoryFragment
 * @see ArticlesFragment
 * @see AddArticleFragment
 */
public class MainActivity extends AppCompatActivity implements ListsFragment.OnListsFragmentInteractionListener, AddListFragment.OnAddListFragmentInteractionListener, ListDetailFragment.OnDetailListFragmentInteractionListener, UpdateProfileFragment.OnUpdateProfileFragmentInteractionListener, CategoriesFragment.OnCategoriesFragmentInteractionListener, AddCategoryFragment.OnAddCategoryFragmentInteractionListener, ArticlesFragment.OnArticlesFragmentInteractionListener, AddArticleFragment.OnAddArticleFragmentInteractionListener
{
    /** Clase Util para acceder a los datos SharedPreferences */
    private SharedUtil sharedUtil;

    /** Clase Util para administrar Fragments */
    private FragmentUtil fragmentUtil;

    /** Fragment actual visualizado */
    private Fragment currentFragment;

    //Navigation Drawer
    /** Objeto que administra el menú Navigation Drawer lateral */
    private DrawerLayout mDrawerLayout;

    /** View de la activity que tiene el menú lateral */
    private NavigationView mNavigationView;

    /** Objeto que administra lo que se muestra en la parte superior del menú lateral */
    private Toolbar mToolbar;

    /** Imagen del perfil del usuario que ha iniciado sesión */
    private CircleImageView profileImage;

    /** Nombre del usuario que ha iniciado sesión */
    private TextView profileName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lists);

        //Inicializando el admistrador de datos compartidos
        sharedUtil = new SharedUtil(this);

        //Inicializando el Toolbar que aparecerá en el menú lateral
        setUpToolbar();

        //Inicializando el menú lateral con los items seleccionables en caso de que se pulse en ellos
        setUpNavDrawer();

        //Creamos el administrador de Fragments
        fragmentUtil = new FragmentUtil(this);
        //Cargamos el Fragment de las listas del usuario
        fragmentUtil.changeFragment(R.id.fragment_lists_container, ListsFragment.newInstance(SingletonData.getInstance().getUser().getId()), false);
    }

    /**
     * Método para la inicialización del objeto que gobierna los items de arriba del menú lateral
     */
    private void setUpToolbar()
    {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, setUpNavDrawer also skips the whole drawer setup.
        if(mToolbar != null)
        {
            setSupportActionBar(mToolbar);
        }
    }

    /**
     * Método para la inicialización del menú lateral y de las opciones seleccionables del menú.
     */
    private void setUpNavDrawer()
    {
        // mDrawerLayout and mNavigationView stay null when there is no toolbar, and onBackPressed
        // reads mDrawerLayout unconditionally.
        if(mToolbar != null)
        {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.mDrawerLayout);

            // Shows the home slot so the drawer icon set next can be tapped to open the menu.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolbar.setNavigationIcon(R.drawable.ic_drawer);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });

            //Actualizando la imagen y el nombre de usuario
            updateNavigationProfile();

            //Añadiendo el Listener del menu Navigation Drawer para cuando se selecciona un item
            mNavigationView = (NavigationView) findViewById(R.id.mNavigationView);
            mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
            {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem)
                {
                    //Cerramos el menu
                    mDrawerLayout.closeDrawer(GravityCompat.START);

                    //En función del elemento seleccionado realizaremos una acción
                    switch (menuItem.getItemId())
                    {
                        case R.id.navigation_profile:
                            //Lanzará el Fragment del perfil del Usuario
                            User u = SingletonData.getInstance().getUser();
                            // The profile fragment is added to the back stack, unlike the other
                            // screens here.
                            fragmentUtil.changeFragment(R.id.fragment_lists_container, UpdateProfileFragment.newInstance(u.getId(), u.getUsername(), u.getMail(), u.getImage()), true);
                            break;

                        case R.id.navigation_friends:
                            //Lanzará la activity TabsActivity para los amigos
                            Intent frIntent = new Intent(MainActivity.this, TabsActivity.class);
                            frIntent.putExtra(TabsActivity.TABS_TYPE, TabsActivity.TABS_FRIENDS);
                            startActivity(frIntent);
                            break;

                        case R.id.navigation_articles:
                            //Borramos la referencia a la lista asignada a este usuario, ya que estaremos gestionando los artículos genéricos.
                            SingletonData.getInstance().setCurrentList(null);
                            //Lanzará el fragmento con las categorías del usuario
                            fragmentUtil.changeFragment(R.id.fragment_lists_container, CategoriesFragment.newInstance(SingletonData.getInstance().getUser().getId()), true);
                            break;

                        case R.id.navigation_logout:
                            //Cerramos sesión, cargamos el Login
                            sharedUtil.setSharedString("user", "");
                            // Empty strings mark the session as logged out for anything reading
                            // these preferences.
                            sharedUtil.setSharedString("token", "");
                            Intent lIntent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(lIntent);
                            // Finishing keeps back from returning to the main screen after logout.
                            finish();
                            break;
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Método para la actualización de la imagen del usuario en el menú lateral
     */
    private void updateNavigationProfile()
    {
        // Views are looked up once and reused on later profile updates.
        if(profileImage == null)
        {
            profileImage = mDrawerLayout.findViewById(R.id.mDrawerImage);
            profileName = mDrawerLayout.findViewById(R.id.mDrawerName);
        }

        //Actualización de la imagen y el nombre del usuario no seleccionando todavía ningún item del menú lateral
        User u = SingletonData.getInstance().getUser();
        // Null or empty image means no photo, so the default picture is shown.
        if(u.getImage() != null && !u.getImage().equals(""))
        {
            try
            {
                Bitmap bitmapListPhoto = sharedUtil.getBitmapFromString(u.getImage());
                // Scaled to 480 by 480 before display; any decode or resize error falls back to
                // the default picture.
                bitmapListPhoto = sharedUtil.resizeImageBitmap(bitmapListPhoto, 480, 480);
                profileImage.setImageDrawable(new BitmapDrawable(getResources(), bitmapListPhoto));
            }
            catch (Exception ex)
            {
                profileImage.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.img_no_profile_picture));
            }
        }
        else
            profileImage.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.img_no_profile_picture));

        profileName.setText(u.getUsername());
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        //Obtenemos la referencia al Fragment que esta cargado ahora mismo
        currentFragment = fragment;
    }

    @Override
    public void onBackPressed()
    {
        // With the drawer open, back only closes it.
        if(mDrawerLayout.isDrawerOpen(GravityCompat.START))
        {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        // Only from the lists screen does back reach the system and leave the activity.
        if(currentFragment instanceof ListsFragment)
        {
            //En Lista de listas -> aplicación termina
            super.onBackPressed();
        }
        else if(currentFragment instanceof AddArticleFragment || currentFragment instanceof AddCategoryFragment || currentFragment instanceof ArticlesFragment)
            //En cualquier pantalla de artículos -> devuelve a la lista de categorías
            fragmentUtil.changeFragment(R.id.fragment_lists_container, CategoriesFragment.newInstance(SingletonData.getInstance().getUser().getId()), false);
        else
            //En cualquier otra pantalla -> devuelve a la lista de listas
            fragmentUtil.changeFragment(R.id.fragment_lists_container, ListsFragment.newInstance(SingletonData.getInstance().getUser().getId()), false);
    }

    @Override
    public void onButtonNewListClicked()
    {
        //Cargamos el Fragment para añadir una lista
        fragmentUtil.changeFragment(R.id.fragment_lists_container, AddListFragment.newInstance(SingletonData.getInstance().getUser().getId()), false);
    }

    @Override
    public void onEditListClicked(int idList, String name, String photo)
    {
        //Cargamos el Fragment para editar una lista indicando el id de la lista, el nombre y la foto
        fragmentUtil.changeFragment(R.id.fragment_lists_container, AddListFragment.newInstance(idList, name, photo), false);
    }

    @Override
    public void onShareListClicked(int idList)
    {
        //Cargamos el Fragment para compartir una lista con amigos
        fragmentUtil.changeFragment(R.id.fragment_lists_container, ShareListFragment.newInstance(SingletonData.getInstance().getUser().getId(), idList), false);
    }

    @Override
    public void onListSelected(int idList, String nameList)
    {
        //Cargamos el Fragment para ver el detalle de una lista
        fragmentUtil.changeFragment(R.id.fragment_lists_container, ListDetailFragment.newInstance(idList, nameList), false);
    }

    @Override
    public void onListCreated(int idList)
    {
        //Cargamos el Fragment con todas las listas después de haber insertado una lista
        fragmentUtil.changeFragment(R.id.fragment_lists_container, ListsFragment.newInstance(SingletonData.getInstance().getUser().getId()), false);
    }

    @Override
    public void onArticleSelected(int idArticle)
    {

    }

    @Override
    public void onButtonNewArticleClicked()
    {
        //Cargamos el listado de categorías del usuario que podremos compartir en una lista compartida
        fragmentUtil.changeFragment(R.id.fragment_lists_container, CategoriesFragment.newInstance(SingletonData.getInstance().getUser().getId()), false);
    }

    @Override
    public void onArticleInserted()
    {
        //Cargamos el detalle de la lista actual después de haber insertado un artículo en ella
        List l = SingletonData.getInstance().getCurrentList();
        // Needs a current list set in SingletonData; after choosing the generic articles menu it
        // is null.
        fragmentUtil.changeFragment(R.id.fragment_lists_container, ListDetailFragment.newInstance(l.getIdList(), l.getName()), false);
    }

    @Override
    public void onEditArticle(int idArticle, String name, String photo, int idCategory)
    {
        //Cargamos el Fragment para editar un artículo indicando el id del artículo, el nombre la imagen del artículo y el id de la categoría a la que pertenece
        fragmentUtil.changeFragment(R.id.fragment_lists_container, AddArticleFragment.newInstance(idArticle, name, photo, idCategory), false);
    }

    @Override
    public void onButtonNewArticleClicked(int idCategory)
    {
        //Cargamos el Fragment para añadir un artículo a la categoría indicada en idCategory
        fragmentUtil.changeFragment(R.id.fragment_lists_container, AddArticleFragment.newInstance(SingletonData.getInstance().getUser().getId(), idCategory), false);
    }

    @Override
    public void onUpdateProfile(User user)
    {
        //Actualizamos los datos de SingletonData, SharedUtil y el View que contiene la imagen del usuario y el nombre
        SingletonData.getInstance().setUser(user);
        Gson gson = new Gson();
        try
        {
            // Saved as JSON so the updated user is restored on the next launch; a failure only
            // skips persistence.
            sharedUtil.setSharedString("user", gson.toJson(user));
        }
        catch (Exception ex) {}

        updateNavigationProfile();

        //Llamamos a onBackPressed para volver atrás y que no se pueda volver a Upadte Profile
        onBackPressed();
    }

    @Override
    public void onButtonNewCategoryClicked()
    {
        //Cargamos el Fragment para añadir una categoría genérica
        fragmentUtil.changeFragment(R.id.fragment_lists_container, AddCategoryFragment.newInstance(SingletonData.getInstance().getUser().getId()), false);
    }

    @Override
    public void onCategorySelected(int idCategory, String nameCategory)
    {
        //Cargamos el Fragment con todos los Artículos indicando el id de la Categoría y el nombre
        fragmentUtil.changeFragment(R.id.fragment_lists_container, ArticlesFragment.newInstance(idCategory, nameCategory), false);
    }

    @Override
    public void onEditCategory(int idCategory, String name, String photo)
    {
        //Cargamos el Fragment para editar una categoría indicando el id de la categoría, el nombre y la imagen
        fragmentUtil.changeFragment(R.id.fragment_lists_container, AddCategoryFragment.newInstance(idCategory, name, photo), false);
    }

    @Override
    public void onCategoryCreated(int idCategory)
    {
        //Cargamos el Fragment con todas las categorías después de haber insertado una
        fragmentUtil.changeFragment(R.id.fragment_lists_container, CategoriesFragment.newInstance(SingletonData.getInstance().getUser().getId()), false);
    }

    @Override
    public void onArticleCreated(int idArticle, int idCategory, String nameCategory)
    {
        //Cargamos el Fragment con todos los Artículos indicando el idCategory de la Categoría y nameCategory el nombre
        fragmentUtil.changeFragment(R.id.fragment_lists_container, ArticlesFragment.newInstance(idCategory, nameCategory), false);
    }
}
