/*
 * Form for creating or editing a shopping list with a name and a photo. The factory used sets the
 * mode: the one with a user id creates, and the one with list id, name and photo edits. onCreate
 * sets update by checking which key the arguments hold. The photo is picked and cropped square
 * with Crop, resized to 480x480 and kept as a string in photoList. On save, SaveList sends the
 * name and photo in the background; on success it passes the list id to the host through
 * OnAddListFragmentInteractionListener.
 */
package com.fensaria.shoppinglist.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.fensaria.shoppinglist.utils.HttpUtil;
import com.fensaria.shoppinglist.utils.SharedUtil;
import com.fensaria.shoppinglist.utils.SingletonData;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AddListFragment extends Fragment
                             implements View.OnClickListener {
    // Parametros pasados al crear la lista nueva
    private static final String PARAM_ID_USER = "ID_USER";
    // Parametros para modificarla
    private static final String PARAM_ID_LIST = "ID_LIST";
    private static final String PARAM_NAME_LIST = "NAME_LIST";
    private static final String PARAM_PHOTO_LIST = "PHOTO_LIST";

    /**
     * idUser is filled only in create mode, and idList and nameList only in edit mode. The unused
     * side keeps -1 or the empty string.
     */
    private int idUser;
    private int idList;
    private String nameList;
    /**
     * Photo encoded as a string by SharedUtil. In edit mode it starts from the argument, each
     * successful crop replaces it, and it is what SaveList uploads.
     */
    private String photoList;
    /**
     * True only when the edit factory was used. It chooses the action bar title, the form prefill,
     * which id is sent and whether the request is POST or PUT.
     */
    private boolean update;

    private OnAddListFragmentInteractionListener mListener;

    private RelativeLayout mainLayout;
    private LinearLayout progressBarLayout;
    private EditText textName;
    private CircleImageView image;
    // Tarea asincrona que hace la llamada para guardar la lista
    private SaveList saveList;
    // Utilidad con preferencias comunes
    private SharedUtil sharedUtil;

    /**
     * Left empty because the framework recreates fragments through it. All state comes from the
     * arguments bundle that the factories fill.
     */
    public AddListFragment() {
        // Required empty public constructor
    }

    /**
     * Factoria del fragment para crear una nueva lista
     * @param idUser id del usuario
     * @return Fragment creado
     */
    public static AddListFragment newInstance(int idUser) {
        AddListFragment fragment = new AddListFragment();
        Bundle args = new Bundle();
        // Only the user-id key is set, which is how onCreate recognises create mode.
        args.putInt(PARAM_ID_USER, idUser);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factoria para crear el fragment cuando se modifica una lista
     * @param idList id de la lista
     * @param nameList nombre de la lista
     * @param photo foto de la lista
     * @return Fragment creado
     */
    public static AddListFragment newInstance(int idList, String nameList, String photo) {
        AddListFragment fragment = new AddListFragment();
        Bundle args = new Bundle();
        // No user-id key is put here, so onCreate reads this bundle as an edit.
        args.putInt(PARAM_ID_LIST, idList);
        args.putString(PARAM_NAME_LIST, nameList);
        args.putString(PARAM_PHOTO_LIST, photo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults for whichever mode is not chosen; -1 marks an id that was not passed.
        idUser = -1;
        idList = -1;
        nameList = "";
        photoList = "";
        update = false;
        if (getArguments() != null) {
            // The presence of the user-id key decides the mode; any other bundle is read as an
            // edit of an existing list.
            if(getArguments().containsKey(PARAM_ID_USER)) {
                idUser = getArguments().getInt(PARAM_ID_USER);
            } else {
                idList = getArguments().getInt(PARAM_ID_LIST);
                nameList = getArguments().getString(PARAM_NAME_LIST);
                photoList = getArguments().getString(PARAM_PHOTO_LIST);
                update = true;
            }
            // sharedUtil is later needed to decode, resize and encode the photo, both in the
            // prefill and after a crop.
            sharedUtil = new SharedUtil(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_list, container, false);
        // The title depends on the mode. The host must be an AppCompatActivity with a support
        // action bar for this call.
        if(!update)((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_new_list));
        else((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_update_list));

        mainLayout = view.findViewById(R.id.mainLayout);
        progressBarLayout = view.findViewById(R.id.progressBarLayout);
        // The progress overlay stays hidden until SaveList starts.
        progressBarLayout.setVisibility(View.GONE);

        textName = view.findViewById(R.id.textName);

        Button butSave = view.findViewById(R.id.butAdd);
        butSave.setOnClickListener(this);

        image = view.findViewById(R.id.image);
        image.setOnClickListener(this);

        // In edit mode the name and photo are prefilled. If the stored photo string cannot be
        // turned into a bitmap, any exception falls back to the default placeholder image.
        if(update) {
            textName.setText(nameList);
            try {
                Bitmap bitmapPhoto = sharedUtil.getBitmapFromString(photoList);
                bitmapPhoto = sharedUtil.resizeImageBitmap(bitmapPhoto, 480, 480);
                image.setImageBitmap(bitmapPhoto);
            } catch(Exception e) {
                image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img_no_profile_picture));
            }
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener. If it does not, attaching fails with
            // a ClassCastException that names the activity.
            mListener = (OnAddListFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAddListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling a pending save means its onPostExecute is skipped, so it never calls the
        // listener that is cleared next.
        if(saveList != null) saveList.cancel(true);
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            //Foto
            case R.id.image:
                // This fragment is passed as the result target, so onActivityResult below receives
                // the REQUEST_PICK result.
                Crop.pickImage(getActivity(), this);
                break;
            //Guardar lista
            case R.id.butAdd:
                // An empty name shows an error toast and sends nothing. In edit mode the list id
                // is sent, otherwise the user id; for example, update true with idList 7 sends 7.
                if(!"".equals(textName.getText().toString())) {
                    int id = update?idList:idUser;
                    saveList = new SaveList(getActivity(), id, textName.getText().toString(), photoList, update);
                    saveList.execute();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_list_name), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            // Seleccion de imagen
            case Crop.REQUEST_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    // The crop always writes to a file named cropped in the cache dir, so each
                    // crop overwrites the last one. asSquare keeps a 1:1 shape ahead of the
                    // 480x480 resize.
                    Uri outputUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                    Crop.of(result.getData(), outputUri).asSquare().start(getActivity(), this);
                }
                break;
            // Recorte de imagen
            case Crop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The cropped image is loaded, scaled, shown and encoded into photoList
                        // for the next save. An IOException only prints the stack trace and leaves
                        // the previous photo in place.
                        Uri photo = Crop.getOutput(result);
                        Bitmap bitmapPhoto = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photo);
                        bitmapPhoto = sharedUtil.resizeImageBitmap(bitmapPhoto, 480, 480);
                        image.setImageBitmap(bitmapPhoto);
                        photoList = sharedUtil.getStringFromBitmap(bitmapPhoto);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Interface que tienen que implementar las actividades que tengan este fragment
     * en caso de que se cree o modifique una lista
     */
    public interface OnAddListFragmentInteractionListener {
        /**
         * In create mode this receives the id read from the server reply; in edit mode it receives
         * the edited list's own id.
         */
        void onListCreated(int idList);
    }

    /**
     * Tarea asincrona con la llamada para guardar la lista del usuario
     */
    class SaveList extends AsyncTask<Void, Void, JSONObject> {

        /**
         * The values are copied at click time, so editing the form while the request runs does not
         * change what is sent.
         */
        private Context context;
        private int id;
        private String name;
        private String image;
        private boolean update;

        public SaveList(Context context, int id, String name, String image, boolean update){
            this.context = context;
            this.id = id;
            this.name = name;
            this.image = image;
            this.update = update;
        }

        @Override
        protected void onPreExecute(){
            // Hiding the form behind the progress layout also stops a second tap on save until the
            // request ends.
            progressBarLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonResult = null;
            try {
                HttpUtil util = new HttpUtil();
                // Both fields are URL-encoded as UTF-8 to build a form-encoded body.
                String reqParams = "listName=" + URLEncoder.encode(name, "UTF-8") + "&picture=" + URLEncoder.encode(image, "UTF-8");
                String url = "http://server.example:10010/lists";
                String type = "POST";
                // Create is a POST with idUser added to the body. Edit is a PUT with the list id
                // appended to the path instead.
                if(update) {
                    url += "/" + id;
                    type = "PUT";
                } else {
                    reqParams += "&idUser=" + id;
                }
                String requestResult = util.makeRequest(url, reqParams, type, "application/x-www-form-urlencoded", SingletonData.getInstance().getToken());
                Log.d("LISTAZO", requestResult);
                // A reply of exactly KO counts as a failure and leaves the result null. Any
                // exception, including JSON that will not parse, also leaves it null.
                if (!requestResult.equals("KO")) {
                    jsonResult = new JSONObject(requestResult);
                }
            } catch (Exception e) {
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            progressBarLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            try {
                // Success needs a non-null reply whose error field is false. A missing error field
                // throws JSONException and is reported like any other failure.
                if(result != null && !result.getBoolean("error")) {
                    // Only a create reads idList from the reply; an edit keeps the id it sent.
                    if(!update) id = result.getInt("idList");
                    Toast.makeText(context, context.getString(R.string.message_list_saved), Toast.LENGTH_SHORT).show();
                    mListener.onListCreated(id);
                } else {
                    Toast.makeText(context, context.getString(R.string.new_list_error_saving), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.e("LISTAZO", "Error parseando json");
                Toast.makeText(context, context.getString(R.string.new_list_error_saving), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
