/*
 * Holds a section header row for ArticlesListAdapter: it finds txtName once, and bindHeader writes
 * the header Article's name into it.
 */
package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.Article;

public class HeaderListViewHolder extends RecyclerView.ViewHolder {

    private TextView txtName;

    public HeaderListViewHolder(View itemView, Context context) {
        super(itemView);
        txtName = itemView.findViewById(R.id.txtName);
    }

    public void bindHeader(Article a){
        txtName.setText(a.getName());
    }
}
