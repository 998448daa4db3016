package com.fensaria.shoppinglist.interfaces;

import android.widget.ImageButton;

/**
 * Pulsación del botón de compartir de una fila de usuario
 */
public interface OnShareListClickListener {
    /**
     * Receives the tapped row's position together with that row's share button.
     */
    void onShareList(int position, ImageButton shareImage);
}
