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
import com.fensaria.shoppinglist.classes.Category;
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
 * Form for creating a new article or editing an existing one. The mode depends on which
 * newInstance overload built it. The hosting activity must be an AppCompatActivity that implements
 * OnAddArticleFragmentInteractionListener.
 */
public class AddArticleFragment extends Fragment
                                implements View.OnClickListener {
    // Parametros pasados al crear el articulo nuevo
    private static final String PARAM_ID_USER = "ID_USER";
    // Categoria del articulo, al crearlo y al actualizarlo
    private static final String PARAM_ID_CATEGORY = "ID_CATEGORY";
    // Parametros pasados al actualizar el articulo
    private static final String PARAM_ID_ARTICLE= "ID_ARTICLE";
    private static final String PARAM_NAME_ARTICLE = "NAME_ARTICLE";
    private static final String PARAM_PHOTO_ARTICLE = "PHOTO_ARTICLE";

    private int idUser;
    private int idArticle;
    private String nameArticle;
    private String photoArticle;
    private boolean update;

    private OnAddArticleFragmentInteractionListener mListener;

    private RelativeLayout mainLayout;
    private LinearLayout progressBarLayout;
    private EditText textName;
    private Button butSave;
    private CircleImageView image;
    // Tarea asincrona para guardar el nuevo articulo
    private SaveArticle saveNewArticle;
    // Categoria seleccionada del articulo
    private Category categorySelected;
    // Utilidad con preferencias comunes
    private SharedUtil sharedUtil;

    public AddArticleFragment() {
        // Required empty public constructor
    }

    /**
     * Factoria del fragment para cuando se tiene que crear un item con el idusuario y el id de la categoria
     * @param idUser id del usuario
     * @param idCategory id de la categoria
     * @return Instancia del fragment
     */
    public static AddArticleFragment newInstance(int idUser, int idCategory) {
        // Create mode: onCreate looks for the ID_USER key to choose create over update, so it must
        // be set here and absent from the edit factory.
        AddArticleFragment fragment = new AddArticleFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID_CATEGORY, idCategory);
        args.putInt(PARAM_ID_USER, idUser);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factoria del fragment para cuando se tiene que editar un item con todos los datos
     * @param idArticle id de articulo
     * @param nameArticle nombre del articulo
     * @param photo foto del articulo
     * @param idCategory id de la categoria del articulo
     * @return Nueva instancia del fragment
     */
    public static AddArticleFragment newInstance(int idArticle, String nameArticle, String photo, int idCategory) {
        // Edit mode: no ID_USER key is stored, which makes onCreate set update to true.
        AddArticleFragment fragment = new AddArticleFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID_CATEGORY, idCategory);
        args.putInt(PARAM_ID_ARTICLE, idArticle);
        args.putString(PARAM_NAME_ARTICLE, nameArticle);
        args.putString(PARAM_PHOTO_ARTICLE, photo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cuando se crea el fragment miramos si se ha pasado el id del usuario o no y el nombre y la foto
     * para saber si estamos modificando o creando un articulo
     * @param savedInstanceState Bundle con datos de la instancia
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These defaults hold when there are no arguments: create mode with idUser -1, an empty
        // name and photo, and sharedUtil left null.
        idUser = -1;
        idArticle = -1;
        nameArticle = "";
        photoArticle = "";
        update = false;
        if (getArguments() != null) {
            // Bundle.getInt returns 0 and getString returns null for a missing key. A key left out
            // of the factory arguments therefore arrives as 0 or null, not as the -1 or ""
            // defaults above.
            if(getArguments().containsKey(PARAM_ID_USER)) {
                idUser = getArguments().getInt(PARAM_ID_USER);
            } else {
                idArticle = getArguments().getInt(PARAM_ID_ARTICLE);
                nameArticle = getArguments().getString(PARAM_NAME_ARTICLE);
                photoArticle = getArguments().getString(PARAM_PHOTO_ARTICLE);
                update = true;
            }
            // Runs in both modes. If no cached category has this id, categorySelected keeps its
            // previous value, which is null on a fresh instance.
            setCategorySelected(getArguments().getInt(PARAM_ID_CATEGORY));
            // getActivity is available here because onAttach runs before onCreate.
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
        final View view = inflater.inflate(R.layout.fragment_add_article, container, false);
        // The cast throws ClassCastException unless the host is an AppCompatActivity.
        if(!update) ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_new_article));
        else ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_update_article));

        mainLayout = view.findViewById(R.id.mainLayout);
        progressBarLayout = view.findViewById(R.id.progressBarLayout);
        // The spinner stays hidden until SaveArticle.onPreExecute shows it.
        progressBarLayout.setVisibility(View.GONE);

        textName = view.findViewById(R.id.textName);

        butSave = view.findViewById(R.id.butAdd);
        butSave.setOnClickListener(this);

        image = view.findViewById(R.id.image);
        image.setOnClickListener(this);

        // In edit mode the stored photo string is decoded for display. On any failure the
        // placeholder is shown, but photoArticle is left untouched, so saving without picking a
        // new image sends the original string back.
        if(update) {
            textName.setText(nameArticle);
            try {
                Bitmap bitmapPhoto = sharedUtil.getBitmapFromString(photoArticle);
                // 480 by 480 matches the size used for newly cropped photos.
                bitmapPhoto = sharedUtil.resizeImageBitmap(bitmapPhoto, 480, 480);
                image.setImageBitmap(bitmapPhoto);
            } catch(Exception e) {
                image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img_no_profile_picture));
            }
        }

        return view;
    }

    /**
     * Cuando el fragment se une a la actividad tenemos que recuperar el interface por el cual la
     * actividad implementara los detalles a realizar cuando se cree un articulo
     * @param activity Actividad unida al fragment
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing at attach time exposes a wrong host at once, not at the first save.
            mListener = (OnAddArticleFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAddArticleFragmentInteractionListener");
        }
    }

    /**
     * Cuando la activdad se separa del fragment
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a task that
        // outlives the host never reaches the listener cleared below.
        if(saveNewArticle != null) saveNewArticle.cancel(true);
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
                // Passing the fragment routes the picker result to this fragment's
                // onActivityResult.
                Crop.pickImage(getActivity(), this);
                break;
            //Guardar articulo
            case R.id.butAdd:
                // Only an exactly empty name is rejected; a name made of spaces is sent as is.
                if(!"".equals(textName.getText().toString())) {
                    // One id slot is reused: the article id when editing, the user id when
                    // creating. SaveArticle reads it back with the same update flag.
                    int id = update?idArticle:idUser;
                    // Creo la tarea asincrona para guardar el articulo
                    saveNewArticle = new SaveArticle(getActivity(), id, textName.getText().toString(), photoArticle, categorySelected.getIdCategory(), update);
                    saveNewArticle.execute();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_article_name), Toast.LENGTH_SHORT).show();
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
                    // A cancelled pick is ignored. Crop results are always passed on, because
                    // handleCrop checks the result code itself.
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
     * Cambiar la categoria seleccionada del articulo dado un id
     * @param idCategory Id de la categoria
     */
    private void setCategorySelected(int idCategory) {
        // The first matching id wins; the categories come from the shared SingletonData cache.
        for(Category cat:SingletonData.getInstance().getCategories()) {
            if(cat.getIdCategory() == idCategory) {
                this.categorySelected = cat;
                break;
            }
        }
    }

    /**
     * Empezar el recorte de la foto seleccionada
     * @param source Fuente de la imagen a recortar
     */
    private void beginCrop(Uri source) {
        // The crop output always goes to the same cache file, so each crop overwrites the previous
        // one. AddCategoryFragment writes to the same path.
        Uri outputUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        Crop.of(source, outputUri).asSquare().start(getActivity(), this);
    }

    /**
     * Recuperar el crop de la imagen seleccionada y escalarla
     * @param resultCode
     * @param result
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri photo = Crop.getOutput(result);
                // The cropped file is decoded, scaled to 480 by 480 and re-encoded as a string.
                // That string in photoArticle is what the next save uploads. On IOException the
                // previous image and photo string stay as they were.
                Bitmap bitmapPhoto = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photo);
                bitmapPhoto = sharedUtil.resizeImageBitmap(bitmapPhoto, 480, 480);
                image.setImageBitmap(bitmapPhoto);
                photoArticle = sharedUtil.getStringFromBitmap(bitmapPhoto);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interface con los metodos que tiene que implementar las actividades que tengan este fragment
     * en caso de que se cree el articulo/modifique
     */
    public interface OnAddArticleFragmentInteractionListener {
        /**
         * Called after a successful create or update, with the article id and the selected
         * category's id and name.
         */
        void onArticleCreated(int idArticle, int idCategory, String nameCategory);
    }

    /**
     * Tarea asincrona que realiza la llamada al servidor para guardar el nuevo articulo
     */
    class SaveArticle extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Snapshot of the form taken when Save was clicked; later edits to the fields do not
         * affect a running request.
         */
        private Context context;
        private int idUser;
        private int idArticle;
        private String name;
        private String image;
        private int idCategory;
        private boolean update;

        public SaveArticle(Context context, int id, String name, String image, int idCategory, boolean update){
            this.context = context;
            this.update = update;
            // Only one of idUser and idArticle is set; the other stays 0.
            if(update) this.idArticle = id; else this.idUser = id;
            this.name = name;
            this.image = image;
            this.idCategory = idCategory;
        }

        @Override
        protected void onPreExecute(){
            progressBarLayout.setVisibility(View.VISIBLE);
            // Hides the form, including the Save button, while the request runs. onPostExecute
            // makes it visible again.
            mainLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonResult = null;
            try {
                HttpUtil util = new HttpUtil();
                // Both values are URL-encoded because the body is form-urlencoded. A name like
                // "pan & leche" becomes "pan+%26+leche" instead of splitting into an extra
                // parameter.
                String encodedName = URLEncoder.encode(name, "UTF-8");
                String encodedImage = URLEncoder.encode(image, "UTF-8");
                // Create sends POST /items with idUser in the body. The update branch drops idUser
                // and puts the article in the path, e.g. PUT /items/42.
                String reqParams = "idUser=" + idUser + "&itemName=" + encodedName + "&picture=" + encodedImage + "&idCategory=" + idCategory;
                String url = "http://api.listapp.example:10010/items";
                String type = "POST";

                if(update) {
                    reqParams = "itemName=" + encodedName + "&picture=" + encodedImage + "&idCategory=" + idCategory;
                    url += "/" + idArticle;
                    type = "PUT";
                }
                // Realizamos la llamada al servidor
                String requestResult = util.makeRequest(url, reqParams, type, "application/x-www-form-urlencoded", SingletonData.getInstance().getToken());
                // Si no ha habido errores en la llamada al servidor creamos el json
                Log.d("LISTAZO", requestResult);
                // "KO" is the failure marker from HttpUtil; any other text is parsed as JSON. Any
                // exception in this block, including a parse error, leaves the result null, which
                // onPostExecute reports as a save error.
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
            // A response without a boolean "error" field throws JSONException and ends in the same
            // error toast as a failed request.
            try {
                // Comprobar si el resultado es correcto o no
                if(result!=null) {
                    // Si se ha producido un error guardando el articulo en la base de datos
                    if(result.getBoolean("error")) {
                        Toast.makeText(context, context.getString(R.string.new_article_error_saving), Toast.LENGTH_SHORT).show();
                    } else {
                        if(!update) {
                            // On create the new id comes from the "item" field. A missing or
                            // non-integer value becomes -1 and is treated as a failed save. On
                            // update the id passed in is kept.
                            try{idArticle = result.getInt("item");}catch (Exception e){idArticle = -1;}
                        }
                        if (idArticle == -1) {
                            //Error al crear el articulo en la base de datos
                            Toast.makeText(context, context.getString(R.string.new_article_error_saving), Toast.LENGTH_SHORT).show();
                        } else {
                            //El articulo se ha creado correctamente
                            Toast.makeText(context, context.getString(R.string.message_article_saved), Toast.LENGTH_SHORT).show();
                            // The callback uses the fragment's categorySelected, not the task's
                            // idCategory; both came from the same category at click time.
                            mListener.onArticleCreated(idArticle, categorySelected.getIdCategory(), categorySelected.getName());
                        }
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.new_article_error_saving), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.e("LISTAZO", "Error parseando json");
                Toast.makeText(context, context.getString(R.string.new_article_error_saving), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
