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

/**
 * Form for creating a new category or editing an existing one. An ID_USER argument means create,
 * and its absence means update. The host must be an AppCompatActivity implementing
 * OnAddCategoryFragmentInteractionListener.
 */
public class AddCategoryFragment extends Fragment
                                 implements View.OnClickListener {
    // Parametros pasados al crear la categoria nueva
    private static final String PARAM_ID_USER = "ID_USER";
    // Parametros para modificarla
    private static final String PARAM_ID_CATEGORY = "ID_CATEGORY";
    private static final String PARAM_NAME_CATEGORY = "NAME_CATEGORY";
    private static final String PARAM_PHOTO_CATEGORY = "PHOTO_CATEGORY";

    private int idUser;
    private int idCategory;
    private String nameCategory;
    private String photoCategory;
    private boolean update;

    private OnAddCategoryFragmentInteractionListener mListener;

    private RelativeLayout mainLayout;
    private LinearLayout progressBarLayout;
    private EditText textName;
    private Button butSave;
    private CircleImageView image;
    // Tarea asincrona que hace la llamada para guardar la categoria
    private SaveCategory saveNewCategory;
    // Utilidad con preferencias comunes
    private SharedUtil sharedUtil;

    public AddCategoryFragment() {
        // Required empty public constructor
    }

    /**
     * Factoria del fragment para crear una nueva categoria
     * @param idUser id del usuario
     * @return Fragment creado
     */
    public static AddCategoryFragment newInstance(int idUser) {
        // Create mode: ID_USER is the key onCreate tests to choose create over update.
        AddCategoryFragment fragment = new AddCategoryFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID_USER, idUser);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factoria para crear el fragment cuando se modifica una categoria
     * @param idCategory id de la categoria
     * @param nameCategory nombre de la categoria
     * @param photo foto de la categoria
     * @return Fragment creado
     */
    public static AddCategoryFragment newInstance(int idCategory, String nameCategory, String photo) {
        // Edit mode: leaving out ID_USER makes onCreate set update to true.
        AddCategoryFragment fragment = new AddCategoryFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID_CATEGORY, idCategory);
        args.putString(PARAM_NAME_CATEGORY, nameCategory);
        args.putString(PARAM_PHOTO_CATEGORY, photo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cuando se crea el fragment recuperamos el usuario al cual hay que ligarle la categoria
     * o los datos de la categoria a modificar
     * @param savedInstanceState Bundle con informacion de la instancia
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These defaults hold when there are no arguments: create mode with idUser -1 and
        // sharedUtil left null.
        idUser = -1;
        idCategory = -1;
        nameCategory = "";
        photoCategory = "";
        update = false;
        if (getArguments() != null) {
            if(getArguments().containsKey(PARAM_ID_USER)) {
                idUser = getArguments().getInt(PARAM_ID_USER);
            } else {
                // Missing keys read as 0 for ints and null for strings, not as the defaults above.
                idCategory = getArguments().getInt(PARAM_ID_CATEGORY);
                nameCategory = getArguments().getString(PARAM_NAME_CATEGORY);
                photoCategory = getArguments().getString(PARAM_PHOTO_CATEGORY);
                update = true;
            }
            // Needs the activity, which is attached before onCreate runs.
            sharedUtil = new SharedUtil(getActivity());
        }
    }

    /**
     * Creacion de la vista del fragment
     * @param inflater LayoutInfater para la creacion
     * @param container Vista core de la aplicacion
     * @param savedInstanceState Bundle con informacion de la instancia
     * @return Vista creada
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_category, container, false);
        // The cast throws ClassCastException unless the host is an AppCompatActivity.
        if(!update)((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_new_category));
        else((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_update_category));

        mainLayout = view.findViewById(R.id.mainLayout);
        progressBarLayout = view.findViewById(R.id.progressBarLayout);
        progressBarLayout.setVisibility(View.GONE);

        textName = view.findViewById(R.id.textName);

        butSave = view.findViewById(R.id.butAdd);
        butSave.setOnClickListener(this);


        image = view.findViewById(R.id.image);
        image.setOnClickListener(this);

        // Edit mode prefills the name and decodes the stored photo. On any failure the placeholder
        // is shown and photoCategory stays as received, so an unchanged photo is sent back on
        // save.
        if(update) {
            textName.setText(nameCategory);
            try {
                Bitmap bitmapPhoto = sharedUtil.getBitmapFromString(photoCategory);
                bitmapPhoto = sharedUtil.resizeImageBitmap(bitmapPhoto, 480, 480);
                image.setImageBitmap(bitmapPhoto);
            } catch(Exception e) {
                image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img_no_profile_picture));
            }
        }

        return view;
    }

    /**
     * Se unio el fragment a la actividad, asi recuperamos el interface para notificar a la actividad de la creacion
     * de una categoria nueva
     * @param activity Actividad unida al fragment
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the listener fails here, at attach time.
            mListener = (OnAddCategoryFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAddCategoryFragmentInteractionListener");
        }
    }

    /**
     * Cuando la actividad se separa del fragment
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a late result never
        // calls the cleared listener.
        if(saveNewCategory != null) saveNewCategory.cancel(true);
        mListener = null;
    }

    /**
     * Control de los clicks realizados en el fragment
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            //Foto
            case R.id.image:
                Crop.pickImage(getActivity(), this);
                break;
            //Guardar categoria
            case R.id.butAdd:
                // Only an exactly empty name is blocked; whitespace passes.
                if(!"".equals(textName.getText().toString())) {
                    // The id means the category when editing and the user when creating.
                    // SaveCategory reads it back with the same update flag.
                    int id = update?idCategory:idUser;
                    saveNewCategory = new SaveCategory(getActivity(), id, textName.getText().toString(), photoCategory, update);
                    saveNewCategory.execute();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_category_name), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cuando se recibe un resultado de actividad recuperamos el resultado de la seleccion de una imagen
     * o de su recorte
     * @param requestCode Codigo del identificador de la actividad
     * @param resultCode Resultado de la actividad
     * @param result Intent con el resultado
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            // Seleccion de imagen
            case Crop.REQUEST_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    // Cancelled picks are dropped. Crop results always reach handleCrop, which
                    // checks the code itself.
                    beginCrop(result.getData());
                }
                break;
            // Recorte de imagen
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, result);
                break;
        }
    }

    /**
     * Empezar el recorte de la imagen seleccionada
     * @param source Fuente de la imagen
     */
    private void beginCrop(Uri source) {
        // Same fixed cache file as AddArticleFragment; each crop replaces the last.
        Uri outputUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        Crop.of(source, outputUri).asSquare().start(getActivity(), this);
    }

    /**
     * Traer el recorte de la imagen y escalarla
     * @param resultCode Codigo del resultado
     * @param result Datos del intent con el resultado
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri photo = Crop.getOutput(result);
                // The crop is scaled to 480 by 480, like the prefilled photo. The re-encoded
                // string in photoCategory is what the next save uploads. On IOException the old
                // image and string remain.
                Bitmap bitmapPhoto = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photo);
                bitmapPhoto = sharedUtil.resizeImageBitmap(bitmapPhoto, 480, 480);
                image.setImageBitmap(bitmapPhoto);
                photoCategory = sharedUtil.getStringFromBitmap(bitmapPhoto);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interface que tienen que implementar las actividades que tengan este fragment
     * en caso de que se cree nueva categoria
     */
    public interface OnAddCategoryFragmentInteractionListener {
        /**
         * Receives the id of the created or updated category.
         */
        void onCategoryCreated(int id);
    }

    /**
     * Tarea asincrona con la llamada para guardar la categoria al usuario
     */
    class SaveCategory extends AsyncTask<Void, Void, JSONObject> {

        private Context context;
        private int idUser;
        private int idCategory;
        private String name;
        private String image;
        private boolean update;

        public SaveCategory(Context context, int id, String name, String image, boolean update){
            this.context = context;
            this.update = update;
            // Only one of idUser and idCategory is set; the other stays 0.
            if(update) this.idCategory = id; else this.idUser = id;
            this.name = name;
            this.image = image;
        }

        @Override
        protected void onPreExecute(){
            progressBarLayout.setVisibility(View.VISIBLE);
            // Hides the form and its Save button while the request runs; onPostExecute restores
            // it.
            mainLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonResult = null;
            try {
                HttpUtil util = new HttpUtil();
                // URL-encoded because the body is form-urlencoded, so an "&" or "=" in the name or
                // photo string cannot break the parameter list.
                String encodedName = URLEncoder.encode(name, "UTF-8");
                String encodedImage = URLEncoder.encode(image, "UTF-8");
                // POST /categories carries idUser. The update branch sends PUT to the category
                // path, e.g. /categories/7, without idUser.
                String reqParams = "idUser=" + idUser + "&categoryName=" + encodedName + "&picture=" + encodedImage;
                String url = "http://api.listapp.example:10010/categories";
                String type = "POST";
                if(update) {
                    reqParams = "categoryName=" + encodedName + "&picture=" + encodedImage;
                    url += "/" + idCategory;
                    type = "PUT";
                }
                // Realizamos la llamada al servidor
                String requestResult = util.makeRequest(url, reqParams, type, "application/x-www-form-urlencoded", SingletonData.getInstance().getToken());
                // Si no ha habido errores en la llamada al servidor creamos el json
                Log.d("LISTAZO", requestResult);
                // "KO" marks a failed request; other text is parsed as JSON. Any exception leaves
                // null, which is shown as a save error.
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
            // A missing "error" boolean throws JSONException and gets the same error toast.
            try {
                // Comprobar si todo ha salido bien o ha habido un error
                if(result!=null) {
                    // Si hay error mostramos el mensaje correspondiente
                    if(result.getBoolean("error")) {
                        Toast.makeText(context, context.getString(R.string.new_category_error_saving), Toast.LENGTH_SHORT).show();
                    } else {
                        if(!update) {
                            // On create the new id is read from "idCategory"; a missing or
                            // non-integer value gives -1, reported as a failure. Updates keep the
                            // id passed in.
                            try{idCategory = result.getInt("idCategory");}catch (Exception e){idCategory = -1;}
                        }
                        if (idCategory == -1) {
                            //Error al crear la categoria en la base de datos
                            Toast.makeText(context, context.getString(R.string.new_category_error_saving), Toast.LENGTH_SHORT).show();
                        } else {
                            //La categoria se ha creado correctamente
                            Toast.makeText(context, context.getString(R.string.message_category_saved), Toast.LENGTH_SHORT).show();
                            mListener.onCategoryCreated(idCategory);
                        }
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.new_category_error_saving), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.e("LISTAZO", "Error parseando json");
                Toast.makeText(context, context.getString(R.string.new_category_error_saving), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
