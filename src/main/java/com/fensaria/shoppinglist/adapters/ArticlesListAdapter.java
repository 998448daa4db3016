/*
 * Shows Article entries of which some act as section headers. getItemViewType maps isHeader() to
 * HEADER or BODY, onCreateViewHolder inflates a different layout and holder for each type, and
 * onBindViewHolder casts the holder back to the matching type. Rows of both kinds pass their
 * clicks to one optional listener.
 */
package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.Article;

import java.util.ArrayList;

public class ArticlesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    private ArrayList<Article> articles;
    private Context context;
    private View.OnClickListener clickListener;
    /**
     * View type codes that are only compared with each other, so their values need only differ.
     */
    private static final int HEADER = 0;
    private static final int BODY = 1;

    public ArticlesListAdapter(Context context, ArrayList<Article> data) {
        this.articles = data;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View itemView;
        // Any type other than HEADER gets the article body layout.
        if(viewType == HEADER){
            itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.articles_list_header, viewGroup, false);
            viewHolder = new HeaderListViewHolder(itemView, context);
        } else{
            itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.articles_list_item, viewGroup, false);
            viewHolder = new ArticlesListViewHolder(itemView, context);
        }
        // Header rows get the click listener too, so the caller's listener must tell header rows
        // from article rows itself.
        itemView.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts depend on getItemViewType having read the same isHeader() value for this
        // position; if an entry's header flag changes without a notify call, a holder of the other
        // type arrives here and the cast throws ClassCastException.
        Article a = this.articles.get(position);
        if(a.isHeader())
            ((HeaderListViewHolder)holder).bindHeader(a);
        else
            ((ArticlesListViewHolder) holder).bindArticle(a);

    }

    @Override
    public int getItemCount() {
        return this.articles.size();
    }

    @Override
    public int getItemViewType(int position) {
        return this.articles.get(position).isHeader()?HEADER:BODY;
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    @Override
    public void onClick(View view) {
        if(clickListener != null) clickListener.onClick(view);
    }
}
