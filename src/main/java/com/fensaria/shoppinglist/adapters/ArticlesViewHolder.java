package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.Article;
import com.fensaria.shoppinglist.utils.SharedUtil;

/**
 * Row holder for the article grid: picture and name.
 */
public class ArticlesViewHolder extends RecyclerView.ViewHolder {

    private TextView txtName;
    private ImageView mImage;
    private Context context;
    private SharedUtil sharedUtil;

    public ArticlesViewHolder(View itemView, Context context) {
        super(itemView);
        mImage = itemView.findViewById(R.id.img);
        txtName = itemView.findViewById(R.id.txtName);

        this.context = context;
        this.sharedUtil = new SharedUtil(this.context);
    }

    public void bindItem(Article i){
        // Every bind sets an image, so a recycled row never shows the previous item's picture.
        if (i.getImage() != null && !i.getImage().equals("")) {
            try {
                Bitmap bitmapPhoto = sharedUtil.getBitmapFromString(i.getImage()); //get the bitmap from a String object
                // Pictures are scaled to 480 by 480 regardless of their source size.
                bitmapPhoto = sharedUtil.resizeImageBitmap(bitmapPhoto, 480, 480); //resize the bitmap for the profilePhoto imageView
                mImage.setImageDrawable(new BitmapDrawable(context.getResources(), bitmapPhoto)); //set the drawable picture to the correct imageView
            } catch (Exception e) { //if there is no bitmap parsable from the received string
                mImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_no_profile_picture)); //use no_profile_picture as placeholder for the profilePhoto
            }
        } else { //if there is no string
            mImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_no_profile_picture)); //use no_profile_picture as placeholder for the profilePhoto
        }

        txtName.setText(i.getName());
    }


}
