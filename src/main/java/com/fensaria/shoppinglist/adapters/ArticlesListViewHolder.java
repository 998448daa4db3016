package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.Article;
import com.fensaria.shoppinglist.utils.SharedUtil;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Row of the articles list: round picture, name, and strike-through when the article is disabled.
 */
public class ArticlesListViewHolder extends RecyclerView.ViewHolder {

    private TextView txtName;
    private CircleImageView imgArticle;
    private Context context;
    private SharedUtil sharedUtil;

    public ArticlesListViewHolder(View itemView, Context context) {
        super(itemView);
        imgArticle = itemView.findViewById(R.id.imgArticle);
        txtName = itemView.findViewById(R.id.txtArticleName);

        this.context = context;
        // One SharedUtil per holder, reused on every rebind.
        this.sharedUtil = new SharedUtil(this.context);
    }

    public void bindArticle(Article a){
        // Null and empty image strings both fall back to the placeholder without trying to decode.
        if (a.getImage() != null && !a.getImage().equals("")) {
            try {
                Bitmap bitmapPhoto = sharedUtil.getBitmapFromString(a.getImage()); //get the bitmap from a String object
                // Each decoded picture is scaled to 480 by 480 before display.
                bitmapPhoto = sharedUtil.resizeImageBitmap(bitmapPhoto, 480, 480); //resize the bitmap for the article photo imageView
                imgArticle.setImageDrawable(new BitmapDrawable(context.getResources(), bitmapPhoto)); //set the drawable picture to the correct imageView
            } catch (Exception e) { //if there is no bitmap parsable from the received string
                imgArticle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_no_profile_picture)); //use no_profile_picture as placeholder for the article photo
            }
        } else { //if there is no string
            imgArticle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_no_profile_picture)); //use no_profile_picture as placeholder for the article photo
        }

        txtName.setText(a.getName());
        // Both branches must set the flags because holders are recycled; otherwise a
        // struck-through name would stay struck on an enabled article.
        if(!a.isEnable()) txtName.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        else txtName.setPaintFlags(txtName.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
    }
}
