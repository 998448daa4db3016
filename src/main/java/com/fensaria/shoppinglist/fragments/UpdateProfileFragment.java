/*
 * Edits one user's name, mail, password and photo and sends the changes to the server. newInstance
 * stores the current values as arguments; onCreate reads them, and onCreateView fills the form and
 * decodes any stored photo string into the round image. Tapping the image runs a pick, then a
 * square crop, through onActivityResult, which replaces strPhoto with the cropped bitmap as a
 * string. Tapping the update button validates the form, builds a User and runs UpdateProfile,
 * which sends a form-encoded PUT and, on success, hands that User to the host activity through
 * OnUpdateProfileFragmentInteractionListener.
 */
package com.fensaria.shoppinglist.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.utils.HttpUtil;
import com.fensaria.shoppinglist.utils.SharedUtil;
import com.fensaria.shoppinglist.utils.SingletonData;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user edit the profile data.
 * Activities that contain this fragment must implement the
 * {@link UpdateProfileFragment.OnUpdateProfileFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link UpdateProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UpdateProfileFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String PARAM_ID_USER = "ID_USER";
    private static final String PARAM_NAME_USER = "NAME_USER";
    private static final String PARAM_MAIL_USER = "MAIL_USER";
    private static final String PARAM_PHOTO_USER = "PHOTO_USER";

    private int idUser;
    /**
     * username and mail start as the argument values and are overwritten with the form contents on
     * each update.
     */
    private String username;
    private String mail;
    /**
     * Photo in the string form SharedUtil produces; it comes from the arguments, is replaced after
     * each successful crop and is sent as the image parameter.
     */
    private String strPhoto;

    private EditText textName;
    private EditText textPassword;
    private EditText textMail;
    private Button butUpdateProfile;
    private CircleImageView profileImage;
    private LinearLayout mProgressLayout;
    private RelativeLayout mLayout;

    /**
     * Created in onCreate only when arguments exist; onCreateView and handleCrop use it to convert
     * and resize bitmaps.
     */
    private SharedUtil sharedUtil;

    /**
     * Host activity, set in onAttach and cleared in onDetach; onPostExecute notifies it after a
     * successful update.
     */
    private OnUpdateProfileFragmentInteractionListener mListener;

    /**
     * Most recent update task, cancelled in onDetach if one was started.
     */
    private UpdateProfile updateProfileTask;

    public static UpdateProfileFragment newInstance(int idUser, String username, String mail, String photo) {
        UpdateProfileFragment fragment = new UpdateProfileFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID_USER, idUser);
        args.putString(PARAM_NAME_USER, username);
        args.putString(PARAM_MAIL_USER, mail);
        args.putString(PARAM_PHOTO_USER, photo);
        fragment.setArguments(args);
        return fragment;
    }

    public UpdateProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments there is no user to edit, so the host activity is finished.
        if (getArguments() != null) {
            idUser = getArguments().getInt(PARAM_ID_USER);
            username = getArguments().getString(PARAM_NAME_USER);
            mail = getArguments().getString(PARAM_MAIL_USER);
            strPhoto = getArguments().getString(PARAM_PHOTO_USER);
            sharedUtil=new SharedUtil(getActivity());
        }else{
            //Error ha habido un problema con los parametros, volvemos
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_update_profile, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_profile));
        textName =view.findViewById(R.id.textName);
        textName.setText(username);
        textPassword=view.findViewById(R.id.textPass);
        textMail=view.findViewById(R.id.textMail);
        textMail.setText(mail);
        butUpdateProfile=view.findViewById(R.id.butUpdateProfile);
        butUpdateProfile.setOnClickListener(this);
        profileImage=view.findViewById(R.id.profileImage);
        profileImage.setOnClickListener(this);

        // A null or empty photo string leaves the layout's default image in place.
        if(strPhoto!=null && !strPhoto.isEmpty()){
            // Decodes the stored string, then scales it by passing 480 by 480 to resizeImageBitmap
            // before display.
            Bitmap bitmapPhoto=sharedUtil.getBitmapFromString(strPhoto);
            //redimensionamos la bitmap
            bitmapPhoto=sharedUtil.resizeImageBitmap(bitmapPhoto, 480, 480);
            profileImage.setImageDrawable(new BitmapDrawable(getActivity().getResources(), bitmapPhoto));
        }

        mLayout=view.findViewById(R.id.mainLayout);
        mProgressLayout=view.findViewById(R.id.mProgressLayout);
        // The progress layout stays hidden until an update starts.
        mProgressLayout.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time with a message naming the host, rather than later when
            // onPostExecute calls the listener.
            mListener = (OnUpdateProfileFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUpdateProfileFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling keeps a pending onPostExecute from running after mListener is cleared on the
        // next line.
        if (updateProfileTask != null) updateProfileTask.cancel(true);
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.profileImage:
                // Passing this fragment sends the picker result back to this fragment's
                // onActivityResult under Crop.REQUEST_PICK.
                Crop.pickImage(getActivity(), this);
                break;
            case R.id.butUpdateProfile:
                //Comprobamos los campos obligatorios
                if(validateFields()) {
                    // Form values are read only after validation passes; the password is taken as
                    // typed, so an empty field stays empty and doInBackground then leaves it out.
                    username = textName.getText().toString();
                    mail=textMail.getText().toString();
                    String password=textPassword.getText().toString();
                    User user=new User(idUser, username, password, mail, strPhoto);
                    // A new task per tap; the field keeps only the latest, which is the one
                    // onDetach cancels.
                    updateProfileTask=new UpdateProfile(getActivity());
                    updateProfileTask.execute(user);
                }else{
                    // validateFields has already shown its own long toast, so a failed check shows
                    // that message followed by this general one.
                    Toast.makeText(getActivity(), getString(R.string.error_fields_empty), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // Validar campos vacios
    private Boolean validateFields(){
        // The name is checked first and the mail only if the name passes, so at most one specific
        // toast appears; whitespace counts as empty after trim, e.g. "   " fails, and the password
        // is not checked.
        Boolean response=true;
        if("".equals(textName.getText().toString().trim())){
            response=false;
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_username_empty), Toast.LENGTH_LONG).show();
        }else if("".equals(textMail.getText().toString().trim())){
            response=false;
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_email_empty), Toast.LENGTH_LONG).show();
        }
        return response;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Two-step chain: a picked image starts cropping, and a crop result is handled whatever
        // its result code because handleCrop checks it; other request codes are ignored.
        switch (requestCode) {
            case Crop.REQUEST_PICK: // image picked
                if (resultCode == Activity.RESULT_OK) {
                    beginCrop(result.getData());
                }
                break;
            case Crop.REQUEST_CROP: // image cropped
                handleCrop(resultCode, result);
                break;
        }
    }

    private void beginCrop(Uri source) {
        // The output always goes to the same cache file named "cropped", so each crop overwrites
        // the previous one.
        Uri outputUri=Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        // asSquare fixes a 1:1 crop; the result comes back to onActivityResult under
        // Crop.REQUEST_CROP.
        Crop.of(source, outputUri).asSquare().start(getActivity(), this);
    }

    private void handleCrop(int resultCode, Intent result) {
        // A cancelled or failed crop leaves the image and strPhoto unchanged.
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri photo=Crop.getOutput(result);
                // Reads the cropped file back as a bitmap; an IOException is caught below and also
                // leaves strPhoto unchanged.
                Bitmap bitmapPhoto= MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photo);
                bitmapPhoto=sharedUtil.resizeImageBitmap(bitmapPhoto, 480, 480);
                profileImage.setImageBitmap(bitmapPhoto);
                // strPhoto is replaced only after the image is shown, and this string is what the
                // next update sends.
                strPhoto=sharedUtil.getStringFromBitmap(bitmapPhoto);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the User to send as its single parameter and works on the fragment's layouts and
     * listener.
     */
    class UpdateProfile extends AsyncTask<User, Void, JSONObject> {
        private Context context;
        /**
         * Stored in doInBackground so onPostExecute can pass the same object to the listener.
         */
        private User user;

        public UpdateProfile(Context context) { this.context = context; }

        @Override
        protected void onPreExecute() {
            // The form is hidden while the request runs and shown again in onPostExecute.
            mProgressLayout.setVisibility(View.VISIBLE);
            mLayout.setVisibility(View.INVISIBLE);
        }

        // form-encodes a parameter value
        private String encode(String value) throws UnsupportedEncodingException {
            // A null value becomes "" before encoding, so it is sent as an empty parameter; UTF-8
            // form encoding turns "a b&c" into "a+b%26c".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }

        @Override
        protected JSONObject doInBackground(User... parametros) {
            user=parametros[0];
            JSONObject jsonResult=null;
            try {
                HttpUtil httpUtil = new HttpUtil();
                String strParams="username="+encode(user.getUsername())+"&mail="+encode(user.getMail())+"&image="+encode(user.getImage());
                // The password is appended only when non-empty; with an empty field the body
                // carries just username, mail and image.
                if("".equals(user.getPassword())==false)strParams+="&password="+encode(user.getPassword());
                // PUT to the user's id with the form body and the session token held by
                // SingletonData.
                String strResult=httpUtil.makeRequest("http://api.shoppinglist.example:10010/users/" + user.getId(), strParams, "PUT", "application/x-www-form-urlencoded", SingletonData.getInstance().getToken());
                Log.d("LISTAZO", strResult);
                // A reply of exactly "KO" leaves jsonResult null, as does any exception above;
                // onPostExecute reports both as an error.
                if(!strResult.equals("KO"))
                    jsonResult=new JSONObject(strResult);
            }catch(Exception e){ }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject jsonResult) {
            // Progress is hidden and the form restored before any branch, so failures also bring
            // the form back.
            mProgressLayout.setVisibility(View.GONE);
            mLayout.setVisibility(View.VISIBLE);
            try {
                if(jsonResult!=null) {
                    // getBoolean throws JSONException when "error" is missing or not a boolean,
                    // which leads to the catch below.
                    if(jsonResult.getBoolean("error")) {
                        Toast.makeText(context, context.getString(R.string.error_updating_profile), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context, context.getString(R.string.profile_updated), Toast.LENGTH_SHORT).show();
                        // Only a reply with "error" false reaches the host, carrying the User
                        // built from the form, including the typed password and current strPhoto.
                        mListener.onUpdateProfile(user);
                    }
                }else{
                    Toast.makeText(context, context.getString(R.string.error_updating_profile), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.e("LISTAZO", "Error parseando json");
                Toast.makeText(context, context.getString(R.string.error_updating_profile), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Host callback that receives the User that was sent, once the server reply reports no error.
     */
    public interface OnUpdateProfileFragmentInteractionListener {
        void onUpdateProfile(User user);
    }
}
