/*
 * Holds the session state that every screen shares, through one instance created on first use: the
 * signed-in user, the token, the current list and a list of categories. Getters and setters only
 * store and return references, so a categories list taken from getCategories is the same object
 * that other callers see and change.
 */
package com.fensaria.shoppinglist.utils;

import com.fensaria.shoppinglist.classes.Category;
import com.fensaria.shoppinglist.classes.List;
import com.fensaria.shoppinglist.classes.User;

import java.util.ArrayList;

/**
 * Datos compartidos por todas las pantallas: el usuario que ha iniciado sesión, su token,
 * la lista actual y sus categorías
 */
public class SingletonData
{
    private static SingletonData instance;

    private User user;
    private String token;
    private List currentList;
    private ArrayList<Category> categories = new ArrayList<>();

    private SingletonData() {}

    /**
     * Synchronized so that two threads asking at the same first moment still get one instance. The
     * object is built on the first call, not when the class loads.
     */
    public static synchronized SingletonData getInstance()
    {
        if(instance == null)
            instance = new SingletonData();
        return instance;
    }

    public User getUser() { return user; }

    public void setUser(User user) { this.user = user; }

    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }

    public List getCurrentList() { return currentList; }

    public void setCurrentList(List currentList) { this.currentList = currentList; }

    public ArrayList<Category> getCategories() { return categories; }

    public void setCategories(ArrayList<Category> categories) { this.categories = categories; }
}
