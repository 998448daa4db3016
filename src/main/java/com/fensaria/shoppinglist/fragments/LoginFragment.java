/*
 * Login form. The login button checks that name and password are both non-empty, puts them into a
 * new User and passes it to the host through onLogged. The register button asks the host to show
 * the registration form. The fragment sends nothing to a server itself; the host must implement
 * OnLoginFragmentInteractionListener and handle the User.
 */
package com.fensaria.shoppinglist.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.fensaria.shoppinglist.R;
import com.fensaria.shoppinglist.classes.User;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private EditText textName;
    private EditText textPass;

    private OnLoginFragmentInteractionListener mListener;

    /**
     * Factoria del fragment de inicio de sesion
     * @return Fragment creado
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        textName = view.findViewById(R.id.textName);
        textPass = view.findViewById(R.id.textPass);
        // Both buttons share this fragment as listener, and onClick tells them apart by view id.
        view.findViewById(R.id.butLogin).setOnClickListener(this);
        view.findViewById(R.id.butRegister).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails if the host does not implement the listener. The rethrown exception
            // names the activity.
            mListener = (OnLoginFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLoginFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //Iniciar sesion con el usuario y la contraseña
            case R.id.butLogin:
                // If either field is empty, a toast is shown and no callback runs. Text is passed
                // exactly as typed, without trimming, so a name of only spaces passes the check.
                if (!"".equals(textName.getText().toString()) && !"".equals(textPass.getText().toString())) {
                    User user = new User();
                    user.setUsername(textName.getText().toString());
                    user.setPassword(textPass.getText().toString());
                    // The User holds only the typed name and password.
                    mListener.onLogged(user);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_fields_empty), Toast.LENGTH_SHORT).show();
                }
                break;
            //Ir al formulario de registro
            case R.id.butRegister:
                // The switch to the registration form is left entirely to the host.
                mListener.putRegisterFragment();
                break;
        }
    }

    /**
     * Interface que tienen que implementar las actividades que tengan este fragment
     */
    public interface OnLoginFragmentInteractionListener {
        void onLogged(User user);

        void putRegisterFragment();
    }
}
