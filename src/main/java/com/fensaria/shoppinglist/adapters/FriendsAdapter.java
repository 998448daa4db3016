/*
 * Lists friends as User rows built from friends_item. A tap on a row goes to an optional listener,
 * while the remove button inside each row is handled by FriendsViewHolder, which reports its
 * current adapter position back through onAddFriendClick. That callback drops the user from the
 * shown list, redraws it, and then asks the current user held by SingletonData to remove the
 * friend.
 */
package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.interfaces.OnAddFriendClickListener;
import com.fensaria.shoppinglist.utils.SingletonData;

import java.util.ArrayList;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsViewHolder>
        implements View.OnClickListener, OnAddFriendClickListener {

    private ArrayList<User> users;
    private Context context;
    private View.OnClickListener clickListener;

    public FriendsAdapter(Context context, ArrayList<User> data) {
        this.users = data;
        this.context = context;
    }

    @Override
    public FriendsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.friends_item, viewGroup, false);
        itemView.setOnClickListener(this);

        // Passing this as the OnAddFriendClickListener ties the remove button of every holder to
        // this adapter's list.
        return new FriendsViewHolder(itemView, context, this);
    }

    @Override
    public void onBindViewHolder(FriendsViewHolder holder, int position) {
        User u = this.users.get(position);
        holder.bindUser(u);
    }

    @Override
    public int getItemCount() {
        return this.users.size();
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    @Override
    public void onClick(View view) {
        if(clickListener != null) clickListener.onClick(view);
    }

    //usata per l'onclick sulla imageRemoveFriend
    @Override
    public void onAddFriendClick(int position, ImageButton addImage) {
        // The position is read when the button is tapped, so it matches the list after any earlier
        // removals.
        User u = this.users.get(position);
        this.users.remove(u);
        // The shown list changes and is redrawn before removeFriend runs, so the row goes away
        // whatever removeFriend then does; notifyDataSetChanged rebinds all rows instead of
        // animating one removal.
        this.notifyDataSetChanged();
        SingletonData.getInstance().getUser().removeFriend(u, this.context);
    }
}
