package com.fensaria.shoppinglist.activities;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.adapters.ViewPagerAdapter;
import com.fensaria.shoppinglist.fragments.FriendsFragment;
import com.fensaria.shoppinglist.fragments.UsersFragment;
import com.fensaria.shoppinglist.utils.SingletonData;

/**
 * Activity para cargar los Fragments que trabajan juntos con Pestañas:
 *
 * <ul>
 * <li>{@link FriendsFragment} / {@link UsersFragment}</li>
 * </ul>
 *
 * @see FriendsFragment
 * @see UsersFragment
 */
public class TabsActivity extends AppCompatActivity
{
    /** Constante para lanzar la parte de los amigos: {@link FriendsFragment} / {@link UsersFragment} */
    public static final int TABS_FRIENDS = 1;

    /** Clave para obtener el tipo de Tabs que se quiere lanzar */
    public static final String TABS_TYPE = "TABS_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        //Cancelamos la notificación que había
        try
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Id 1 clears the same notification as in the friend-accept screen; any failure is
            // ignored.
            notificationManager.cancel(1);
        }
        catch (Exception ex) {}


        Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);

        //Creamos e inicializamos el administrador del ViewPager
        ViewPager viewPager = (ViewPager) findViewById(R.id.mViewPager);
        setupViewPager(viewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.mTabLayout);
        // Tabs take their titles and count from the adapter set in setupViewPager, so that must
        // run first.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Método que inicializa el ViewPager
     *
     * @param viewPager Clase que maneja los datos del {@link ViewPagerAdapter}
     */
    private void setupViewPager(ViewPager viewPager)
    {
        //Añadiendo dependiendo del tipo de Tabs los Fragments
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        Bundle bundle = getIntent().getExtras();
        // With no extras, or an unknown type, the pager gets an empty adapter and no tabs.
        if(bundle != null)
        {
            // A missing TABS_TYPE reads as 0, which matches no case.
            switch (bundle.getInt(TABS_TYPE))
            {
                case TABS_FRIENDS:
                    //Cargamos los Fragments de FriendsFragment y UsersFragment
                    adapter.addFrag(FriendsFragment.newInstance(SingletonData.getInstance().getUser().getId()), getString(R.string.tabs_friends));
                    adapter.addFrag(UsersFragment.newInstance(SingletonData.getInstance().getUser().getId()), getString(R.string.tabs_users));
                    break;
            }
        }
        viewPager.setAdapter(adapter);
    }
}
