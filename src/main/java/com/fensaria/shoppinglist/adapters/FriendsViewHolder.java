package com.fensaria.shoppinglist.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.interfaces.OnAddFriendClickListener;
import com.fensaria.shoppinglist.utils.SharedUtil;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Friend row: picture, username and a remove button whose taps go to the listener by adapter
 * position.
 */
public class FriendsViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener{

    private TextView txtName;
    private CircleImageView image;
    private ImageButton imageRemoveFriend;
    private Context context;
    private SharedUtil sharedUtil;
    private OnAddFriendClickListener mListener;

    public FriendsViewHolder(View itemView, Context context, OnAddFriendClickListener mListener) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        txtName = itemView.findViewById(R.id.txtName);
        imageRemoveFriend = itemView.findViewById(R.id.imgRemoveFriend);
        // The holder itself handles the button tap so it can look up its current position.
        imageRemoveFriend.setOnClickListener(this);

        this.context = context;
        this.sharedUtil = new SharedUtil(this.context);
        this.mListener = mListener;
    }

    public void bindUser(User u){
        // Null or empty image strings show the placeholder.
        if (u.getImage() != null && !u.getImage().equals("")) {
            try {
                Bitmap bitmapListPhoto = sharedUtil.getBitmapFromString(u.getImage()); //get the bitmap from a String object
                // Scaled to 480 by 480 before display.
                bitmapListPhoto = sharedUtil.resizeImageBitmap(bitmapListPhoto, 480, 480); //resize the bitmap for the listPhoto imageView
                image.setImageDrawable(new BitmapDrawable(context.getResources(), bitmapListPhoto)); //set the drawable picture to the correct imageView
            } catch (Exception e) { //if there is no bitmap parsable from the received string
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_no_profile_picture)); //use no_profile_picture as placeholder for the listPhoto
            }
        } else { //if there is no string
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_no_profile_picture)); //use no_profile_picture as placeholder for the listPhoto
        }

        txtName.setText(u.getUsername());
    }

    @Override
    public void onClick(View v) {
        // Position is read at tap time, so it reflects earlier removals; it is
        // RecyclerView.NO_POSITION while the row is being removed, and then the tap is ignored.
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            mListener.onAddFriendClick(position, (ImageButton) v);
        }
    }
}
