package com.fensaria.shoppinglist.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Clase util para los datos compartidos (SharedPreferences) y las imágenes guardadas como texto
 */
public class SharedUtil
{
    /** Nombre del fichero de preferencias de la aplicación */
    private static final String PREFERENCES = "shoppinglist";

    /** Formato del texto de las imágenes: Base64 seguro para URL, sin saltos de línea */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    private SharedPreferences preferences;

    public SharedUtil(Context context)
    {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @param key Clave del dato
     * @return El dato guardado, o vacío si no hay
     */
    public String getSharedString(String key)
    {
        // A missing key gives "" and never null, so callers test for empty.
        return preferences.getString(key, "");
    }

    public void setSharedString(String key, String value)
    {
        // apply writes to disk in the background. A read right after it already sees the new
        // value.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * @param image Imagen guardada como texto por {@link #getStringFromBitmap(Bitmap)}
     * @return La imagen, o null si el texto no es una imagen
     */
    public Bitmap getBitmapFromString(String image)
    {
        // Must use the same flags as getStringFromBitmap. Malformed text makes Base64.decode throw
        // IllegalArgumentException. Only bytes that are not an image give null.
        byte[] bytes = Base64.decode(image, BASE64_FLAGS);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public String getStringFromBitmap(Bitmap bitmap)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect. The text is about a third larger than
        // the PNG bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), BASE64_FLAGS);
    }

    public Bitmap resizeImageBitmap(Bitmap bitmap, int width, int height)
    {
        // Stretches to exactly width by height without keeping the aspect ratio. The true flag
        // turns on filtering, which smooths the scaled image.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
