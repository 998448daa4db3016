package com.fensaria.shoppinglist.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

/**
 * Clase util para cambiar el Fragment que muestra una activity
 */
public class FragmentUtil
{
    private AppCompatActivity activity;

    public FragmentUtil(AppCompatActivity activity)
    {
        this.activity = activity;
    }

    /**
     * @param containerId View donde se carga el Fragment
     * @param fragment Fragment a mostrar
     * @param addToBackStack Si se puede volver al Fragment anterior
     */
    public void changeFragment(int containerId, Fragment fragment, boolean addToBackStack)
    {
        // Replace, not add: the container holds only one fragment at a time.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment);
        // Without the back-stack entry, Back does not return to the replaced fragment.
        if(addToBackStack)
            transaction.addToBackStack(null);
        // commit only schedules the change. The new fragment is in the container once pending
        // transactions run, not when this returns.
        transaction.commit();
    }
}
