/*
 * Feeds a RecyclerView with Category rows. onCreateViewHolder inflates category_item into a
 * CategoriesViewHolder, and onBindViewHolder passes the Category at each position to bindItem.
 * Every row sends taps and long-press menu requests to this adapter, which forwards them to the
 * listeners the caller set, if any; a listener that is missing leaves the event unhandled.
 */
package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.Category;

import java.util.ArrayList;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesViewHolder>
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    /**
     * The list given to the constructor is kept as is; positions index straight into it, and
     * callers must notify the adapter after changing it.
     */
    private ArrayList<Category> items;
    private Context context;
    private View.OnClickListener clickListener;
    private View.OnCreateContextMenuListener longClickListener;

    public CategoriesAdapter(Context context, ArrayList<Category> data) {
        this.items = data;
        this.context = context;
    }

    @Override
    public CategoriesViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.category_item, viewGroup, false);
        // Registering the adapter rather than the caller's listener lets setOnClickListener change
        // the target even for rows already on screen.
        itemView.setOnClickListener(this);
        itemView.setOnCreateContextMenuListener(this);

        return new CategoriesViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(CategoriesViewHolder viewHolder, int pos) {
        Category i = this.items.get(pos);
        viewHolder.bindItem(i);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener){
        this.longClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        if(clickListener != null) clickListener.onClick(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        // The caller fills the menu for the pressed row; without a listener, no menu entries are
        // added.
        if(longClickListener != null) longClickListener.onCreateContextMenu(menu, v, menuInfo);
    }

}
