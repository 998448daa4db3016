package com.fensaria.shoppinglist.views;

import android.content.Context;

/**
 * Separador entre las filas de las listas; es el de la librería de soporte
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    /**
     * orientation takes the support class's HORIZONTAL or VERTICAL constant.
     */
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
