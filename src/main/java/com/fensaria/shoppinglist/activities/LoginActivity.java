/*
 * Hosts the sign-in screen by showing a login fragment in one container and swapping in a
 * registration fragment when asked. The User objects that those fragments report are handed back
 * to the user's own login or registration call, with this activity passed in.
 */
package com.fensaria.shoppinglist.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.fragments.LoginFragment;
import com.fensaria.shoppinglist.fragments.RegisterFragment;
import com.fensaria.shoppinglist.utils.FragmentUtil;

/**
 * Activity que muestra el {@link LoginFragment} y el {@link RegisterFragment}
 *
 * @see LoginFragment
 * @see RegisterFragment
 */
public class LoginActivity extends AppCompatActivity implements LoginFragment.OnLoginFragmentInteractionListener, RegisterFragment.OnRegisterFragmentInteractionListener
{
    /** Objeto Fragment util */
    private FragmentUtil fragmentUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set here before any fragment callback can run, because putRegisterFragment relies on
        // this field.
        fragmentUtil = new FragmentUtil(this);
        fragmentUtil.changeFragment(R.id.fragment_login_container, LoginFragment.newInstance(), false);
    }

    @Override
    public void onLogged(User user)
    {
        // User does the actual login; this activity only forwards it.
        user.loginUser(this);
    }

    @Override
    public void putRegisterFragment()
    {
        fragmentUtil.changeFragment(R.id.fragment_login_container, RegisterFragment.newInstance(), true);
    }

    @Override
    public void onRegistered(User user)
    {
        user.registerUser(this);
    }
}
