package com.fensaria.shoppinglist.interfaces;

import android.widget.ImageButton;

/**
 * Pulsación del botón de una fila de usuario: añadir o quitar amigo
 */
public interface OnAddFriendClickListener {
    /**
     * position is the row's position in the list, and addImage is that same row's button.
     */
    void onAddFriendClick(int position, ImageButton addImage);
}
