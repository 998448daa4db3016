/*
 * Feeds a RecyclerView with Article rows. onCreateViewHolder inflates article_item and wraps it in
 * an ArticlesViewHolder, and onBindViewHolder hands the Article at each position to bindItem. The
 * adapter registers itself as the click and context-menu listener on every row and passes both
 * events on to whatever listeners are set, so the setters work whether they are called before or
 * after rows exist.
 */
package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.Article;

import java.util.ArrayList;

public class ArticlesAdapter extends RecyclerView.Adapter<ArticlesViewHolder>
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    /**
     * The caller's list itself is kept, not a copy, so changes made to it by the caller need a
     * notify call on this adapter before they show.
     */
    private ArrayList<Article> items;
    private Context context;
    private View.OnClickListener clickListener;
    private View.OnCreateContextMenuListener longClickListener;

    public ArticlesAdapter(Context context, ArrayList<Article> data) {
        this.items = data;
        this.context = context;
    }

    @Override
    public ArticlesViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.article_item, viewGroup, false);
        // Attaching the adapter rather than the current listener means that a listener set later
        // still receives clicks from rows already created.
        itemView.setOnClickListener(this);
        itemView.setOnCreateContextMenuListener(this);

        return new ArticlesViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(ArticlesViewHolder viewHolder, int pos) {
        Article i = this.items.get(pos);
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
        // Does nothing until setOnClickListener is called, and the caller gets the row view, not a
        // position.
        if(clickListener != null) clickListener.onClick(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        // Gives the caller the menu to fill for the long-pressed row; with no listener set,
        // nothing is added to the menu.
        if(longClickListener != null) longClickListener.onCreateContextMenu(menu, v, menuInfo);
    }

}
