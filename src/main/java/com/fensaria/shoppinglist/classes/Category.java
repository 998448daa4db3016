/*
 * Holds one category: its id, name and image, the articles in it, and whether it is a default
 * category. It has only getters. The constructor starts it at id 0 with empty strings, an empty
 * article list and defaultCategory false.
 */
package com.fensaria.shoppinglist.classes;

import java.util.ArrayList;

public class Category {

    private int idCategory;
    private String name;
    private String image;
    private ArrayList<Article> articles;
    // Las categorias por defecto son de todos los usuarios y no se pueden modificar
    private boolean defaultCategory;

    public Category() {
        this.idCategory = 0;
        this.name = "";
        this.image = "";
        this.articles = new ArrayList<>();
        this.defaultCategory = false;
    }

    public int getIdCategory() {
        return idCategory;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    /**
     * Returns the field itself, not a copy, so a caller that adds or removes articles changes this
     * category.
     */
    public ArrayList<Article> getArticles() {
        return articles;
    }

    public boolean isDefaultCategory() {
        return defaultCategory;
    }
}
