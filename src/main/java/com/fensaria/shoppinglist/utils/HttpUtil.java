package com.fensaria.shoppinglist.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Clase util para realizar las llamadas HTTP al servidor
 */
public class HttpUtil
{
    /**
     * Realiza una llamada al servidor
     *
     * @param url Dirección de la llamada
     * @param params Parámetros del formulario, vacío si no hay (GET)
     * @param method Método HTTP
     * @param contentType Tipo de contenido de los parámetros
     * @param token Token del usuario, vacío si no hay sesión
     * @return El cuerpo de la respuesta, o "KO" si la llamada falla
     */
    public String makeRequest(String url, String params, String method, String contentType, String token)
    {
        // Declared outside the try so that finally can disconnect it even when a later step
        // throws.
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", contentType);
            // A null or empty token sends no Authorization header, as registration does.
            if(token != null && !token.equals(""))
                connection.setRequestProperty("Authorization", token);

            //Enviamos los parámetros en el cuerpo de la petición
            if(params != null && !params.equals(""))
            {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(params.getBytes("UTF-8"));
                out.close();
            }

            //Leemos la respuesta; un código de error lanza la excepción
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // A read of -1 means end of stream. The buffer size only sets how much is copied per
            // pass.
            while((read = in.read(buffer)) != -1)
                body.write(buffer, 0, read);
            in.close();
            // Decoded only once every byte has been read, so a multibyte character split across
            // two reads stays whole.
            return body.toString("UTF-8");
        }
        catch (Exception ex)
        {
            // Callers cannot tell a network failure from an HTTP error status or a bad URL,
            // because all of them give "KO".
            return "KO";
        }
        finally
        {
            if(connection != null)
                connection.disconnect();
        }
    }
}
