/*
 * Shows one user as a row that offers a friend request, with the profile picture and the username.
 * A tap on the row's add-friend button goes to this holder's onClick, which passes the row's
 * current adapter position to OnAddFriendClickListener.onAddFriendClick; UsersAdapter is that
 * listener. Each holder builds its own SharedUtil to decode the image.
 */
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

public class UsersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private CircleImageView image;
    private TextView txtName;
    private ImageButton imageAddFriend;
    private Context context;
    private OnAddFriendClickListener mListener;
    private SharedUtil sharedUtil;

    /**
     * This holder is registered only on the add-friend button, so onClick always receives that
     * ImageButton and the cast holds.
     */
    public UsersViewHolder(View itemView, Context context, OnAddFriendClickListener listener) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        txtName = itemView.findViewById(R.id.txtName);
        this.imageAddFriend = itemView.findViewById(R.id.imgAddFriend);
        this.imageAddFriend.setOnClickListener(this);
        this.context = context;
        sharedUtil = new SharedUtil(context);
        mListener = listener;
    }

    public void bindUser(User u) {
        // A null or empty image string, or any exception thrown while decoding it or resizing it
        // to 480 by 480, shows the placeholder picture instead. The username is set either way.
        if (u.getImage() != null && !u.getImage().equals("")) {
            try {
                Bitmap bitmap = sharedUtil.getBitmapFromString(u.getImage());
                bitmap = sharedUtil.resizeImageBitmap(bitmap, 480, 480);
                image.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            } catch (Exception e) {
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_no_profile_picture));
            }
        } else {
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_no_profile_picture));
        }
        txtName.setText(u.getUsername());
    }

    @Override
    public void onClick(View v) {
        int position = this.getAdapterPosition();
        // NO_POSITION means the row is being removed or a layout is pending. Skipping the tap then
        // keeps the listener from indexing into data that has already changed, for example after
        // UsersAdapter has removed a user.
        if (position != RecyclerView.NO_POSITION) {
            mListener.onAddFriendClick(position, (ImageButton) v);
        }
    }
}
