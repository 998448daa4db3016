package com.fensaria.shoppinglist.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.User;
import com.fensaria.shoppinglist.utils.SharedUtil;
import com.fensaria.shoppinglist.utils.SingletonData;

/**
 * Activity que sirve para cuando un usuario recibe una petición de amistad, puede aceptarla o rechazarla
 *
 * @see AppCompatActivity
 * @see android.view.View.OnClickListener
 */
public class AcceptFriendActivity extends AppCompatActivity implements View.OnClickListener
{
    /** Texto que muestra los datos del usuario */
    private TextView txtMessage;

    /** Botón para aceptar invitación de amistad */
    private Button butAccept;

    /** Botón para rechazar invitación de amistad */
    private Button butCancel;

    /** Identificador del usuario que ha invitado a ser tu amigo */
    private int idFriend;

    /** Mensaje que será mostrado por pantalla */
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_friend);

        //Cancelamos la notificación que había
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 1 must match the id used when the friend-request notification was posted, or it stays
        // on screen.
        notificationManager.cancel(1);

        //Obtenemos el id del usuario que quiere ser tu amigo y el mensaje que mostraremos
        Bundle bundle = getIntent().getExtras();
        // Without both extras there is nothing to accept or show, so the activity closes instead
        // of leaving empty buttons.
        if(bundle.containsKey("ID_FRIEND") && bundle.containsKey("MESSAGE"))
        {
            idFriend = bundle.getInt("ID_FRIEND");
            message = bundle.getString("MESSAGE");

            txtMessage = (TextView) findViewById(R.id.txtMessage);
            txtMessage.setText(message);

            butAccept = (Button) findViewById(R.id.butAccept);
            butCancel = (Button) findViewById(R.id.butCancel);

            butAccept.setOnClickListener(this);
            butCancel.setOnClickListener(this);
        }
        else
            finish();
    }

    @Override
    public void onClick(View v)
    {
        //Obtenemos los datos del usuario logeado
        User user = null;
        // The logged-in user and token are reloaded from shared preferences, since this activity
        // can be opened from a notification before any other screen has filled SingletonData.
        SharedUtil shUtil = new SharedUtil(this);
        String jsonUser = shUtil.getSharedString("user");
        Gson gson = new Gson();
        try
        {
            // If there is no session or parsing fails, user stays null and accepting goes back to the start.
            user = gson.fromJson(jsonUser, User.class);
            SingletonData.getInstance().setUser(user);
            SingletonData.getInstance().setToken(shUtil.getSharedString("token"));
        }
        catch (Exception ex) {}

        switch (v.getId())
        {
            case R.id.butAccept:
                User userFriend = new User(idFriend);
                // Accepting sends the friend request answer for the stored sender id; the activity
                // then finishes below.
                if(user != null)
                    user.addFriend(userFriend, this, 1);
                else
                    startActivity(new Intent(this, SplashScreenActivity.class));
                break;

            case R.id.butCancel:
                //Si rechaza la invitación volvemos a la pantalla de inicio y cerramos este activity
                Intent splashScreenIntent = new Intent(this, SplashScreenActivity.class);
                startActivity(splashScreenIntent);
                break;
        }

        // Runs for both buttons, so this screen never remains in the back stack.
        finish();
    }
}
