package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.List;
import com.fensaria.shoppinglist.utils.SharedUtil;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * List row holder: round picture and list name.
 */
public class ListsViewHolder extends RecyclerView.ViewHolder {

    private TextView txtName;
    private CircleImageView imgList;
    private Context context;
    private SharedUtil sharedUtil;

    public ListsViewHolder(View itemView, Context context) {
        super(itemView);
        imgList = itemView.findViewById(R.id.imgList);
        txtName = itemView.findViewById(R.id.txtListName);

        this.context = context;
        this.sharedUtil = new SharedUtil(this.context);
    }

    public void bindList(List l){
        // Null and empty strings both take the placeholder path.
        if (l.getImage() != null && !l.getImage().equals("")) {
            try {
                Bitmap bitmapListPhoto = sharedUtil.getBitmapFromString(l.getImage()); //get the bitmap from a String object
                // Every list picture is scaled to 480 by 480.
                bitmapListPhoto = sharedUtil.resizeImageBitmap(bitmapListPhoto, 480, 480); //resize the bitmap for the listPhoto imageView
                imgList.setImageDrawable(new BitmapDrawable(context.getResources(), bitmapListPhoto)); //set the drawable picture to the correct imageView
            } catch (Exception e) { //if there is no bitmap parsable from the received string
                imgList.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_no_profile_picture)); //use no_profile_picture as placeholder for the listPhoto
            }
        } else { //if there is no string
            imgList.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_no_profile_picture)); //use no_profile_picture as placeholder for the listPhoto
        }

        txtName.setText(l.getName());
    }
}
