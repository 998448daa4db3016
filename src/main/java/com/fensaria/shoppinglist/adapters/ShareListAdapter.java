/*
 * Shows the users who can be offered one shared list, identified by idList, in share_list_item
 * rows. Row taps go to an optional listener, while the share button of each holder calls
 * onShareList with its position. That callback removes the user from the shown list, redraws it,
 * and adds the user as a member through a List built from idList alone.
 */
package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.List;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.interfaces.OnShareListClickListener;

import java.util.ArrayList;

public class ShareListAdapter extends RecyclerView.Adapter<ShareListViewHolder>
        implements View.OnClickListener, OnShareListClickListener {

    private ArrayList<User> users;
    private Context context;
    private View.OnClickListener clickListener;
    /**
     * The id of the list being shared; it is set once in the constructor and used for every share
     * made from these rows.
     */
    private int idList;

    public ShareListAdapter(Context context, ArrayList<User> data, int idList) {
        this.users = data;
        this.context = context;
        this.idList = idList;
    }

    @Override
    public ShareListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.share_list_item, viewGroup, false);
        itemView.setOnClickListener(this);

        return new ShareListViewHolder(itemView, context, this);
    }

    @Override
    public void onBindViewHolder(ShareListViewHolder holder, int position) {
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

    //usata per l'onclick sulla imageShareList
    @Override
    public void onShareList(int position, ImageButton shareImage) {
        // The user is taken out of the shown list before being added, so the same row cannot be
        // tapped again to share a second time.
        User u = this.users.get(position);
        this.users.remove(u);
        this.notifyDataSetChanged();
        // Only the id is given to this List; addMemberToList is then called on it with the
        // adapter's context and the chosen user.
        List list = new List(idList);
        list.addMemberToList(this.context, u);


    }
}
