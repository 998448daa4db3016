/*
 * Lists users who can be added as friends, binding each User to a UsersViewHolder. A tap on a
 * row's add-friend button reaches onAddFriendClick, which removes that user from the list at once
 * and sends an unconfirmed friend request from the user held in SingletonData. A tap on the row
 * itself is passed to an optional outside listener.
 */
package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.interfaces.OnAddFriendClickListener;
import com.fensaria.shoppinglist.utils.SingletonData;

import java.util.ArrayList;

public class UsersAdapter extends RecyclerView.Adapter<UsersViewHolder> implements View.OnClickListener, OnAddFriendClickListener {

    private ArrayList<User> users;
    private View.OnClickListener clickListener;
    private Context context;

    public UsersAdapter(Context c, ArrayList<User> data) {
        // The list is kept by reference, so removals in onAddFriendClick also change the caller's
        // list.
        this.users = data;
        this.context = c;
    }

    @Override
    public UsersViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.users_item, viewGroup, false);
        // The adapter handles taps on the whole row and forwards them in onClick, and each holder
        // gets this adapter as its add-friend listener.
        view.setOnClickListener(this);
        return new UsersViewHolder(view, context, this);
    }

    @Override
    public void onBindViewHolder(UsersViewHolder viewHolder, int i) {
        User u = users.get(i);
        viewHolder.bindUser(u);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        // Setup listener
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View view) {
        // With no listener set, row taps are ignored.
        if (clickListener != null)
            clickListener.onClick(view);
    }

    @Override
    public void onAddFriendClick(int position, ImageButton addImage) {
        // The row disappears and the toast shows before the request is sent, without waiting for
        // the server's reply. remove(u) takes out this same object, because User does not override
        // equals.
        User u = users.get(position);
        // Añadimos a amigos
        users.remove(u);
        // Every row is rebound, so the rows after the removed one move up one position.
        notifyDataSetChanged();
        Toast.makeText(context, context.getString(R.string.request_sended), Toast.LENGTH_SHORT).show();
        // Enviamos la solicitud de amistad sin confirmar
        SingletonData.getInstance().getUser().addFriend(u, context, 0);
    }
}
