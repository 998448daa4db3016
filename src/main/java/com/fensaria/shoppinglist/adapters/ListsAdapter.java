/*
 * Feeds a RecyclerView with List rows. onCreateViewHolder inflates lists_item into a
 * ListsViewHolder, and onBindViewHolder passes the List at each position to bindList. Each row
 * sends its taps and long-press menu requests through this adapter to the optional listeners set
 * by the caller.
 */
package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.List;

import java.util.ArrayList;

public class ListsAdapter extends RecyclerView.Adapter<ListsViewHolder>
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    /**
     * Held by reference from the constructor; getItemCount and binding read it directly, so
     * callers must notify after they change it.
     */
    private ArrayList<List> lists;
    private Context context;
    private View.OnClickListener clickListener;
    private View.OnCreateContextMenuListener longClickListener;

    public ListsAdapter(Context context, ArrayList<List> data) {
        this.lists = data;
        this.context = context;
    }

    @Override
    public ListsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.lists_item, viewGroup, false);
        // Attaching the adapter instead of the listener itself means rows created earlier use
        // whichever listener is set at tap time.
        itemView.setOnClickListener(this);
        itemView.setOnCreateContextMenuListener(this);

        return new ListsViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(ListsViewHolder viewHolder, int pos) {
        List l = this.lists.get(pos);
        viewHolder.bindList(l);
    }

    @Override
    public int getItemCount() {
        return this.lists.size();
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener){
        this.longClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        // The row view is passed on as is; the caller has to find the row's position itself.
        if(clickListener != null) clickListener.onClick(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        // Without a listener, the long press builds no menu entries.
        if(longClickListener != null) longClickListener.onCreateContextMenu(menu, v, menuInfo);
    }

}
