package com.fensaria.shoppinglist.classes;

/**
 * Article of a category or of a list. The empty constructor gives a blank article that is still
 * pending to buy.
 */
public class Article {

    private int idArticle;
    private String name;
    private String image;
    private int idCategory;
    // 1 mientras esta por comprar en la lista, 0 cuando ya se ha comprado
    private int enable;
    // Las cabeceras de categoria del detalle de una lista tambien son articulos
    private boolean header;

    public Article() {
        this.idArticle = 0;
        this.name = "";
        this.image = "";
        this.idCategory = 0;
        // New articles start as pending (enable 1).
        this.enable = 1;
        this.header = false;
    }

    public int getIdArticle() {
        return idArticle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public int getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(int idCategory) {
        this.idCategory = idCategory;
    }

    /**
     * Only exactly 1 reads as pending. Any other value passed to setEnable reads as bought.
     */
    public boolean isEnable() {
        return enable == 1;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public boolean isHeader() {
        return header;
    }

    public void setIsHeader(boolean header) {
        this.header = header;
    }
}
