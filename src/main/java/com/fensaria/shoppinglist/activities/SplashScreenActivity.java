/*
 * Picks the first screen at launch. It reads the saved user JSON and token through SharedUtil.
 * When both are non-empty, it puts them into SingletonData and opens MainActivity. Otherwise it
 * opens LoginActivity.
 */
package com.fensaria.shoppinglist.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.utils.SharedUtil;
import com.fensaria.shoppinglist.utils.SingletonData;

/**
 * Activity de inicio: con una sesión guardada carga las listas del usuario, si no el Login
 */
public class SplashScreenActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Recuperamos la sesión guardada
        SharedUtil shUtil = new SharedUtil(this);
        String jsonUser = shUtil.getSharedString("user");
        String token = shUtil.getSharedString("token");

        Intent intent;
        // Both stored values must be non-empty. A user without a token, or a token without a user,
        // sends the app to login. Gson rebuilds the User object from the stored JSON.
        if(!jsonUser.equals("") && !token.equals(""))
        {
            SingletonData.getInstance().setUser(new Gson().fromJson(jsonUser, User.class));
            SingletonData.getInstance().setToken(token);
            intent = new Intent(this, MainActivity.class);
        }
        else
            intent = new Intent(this, LoginActivity.class);

        startActivity(intent);
        // finish removes this activity from the back stack, so pressing Back on the next screen
        // does not return here.
        finish();
    }
}
