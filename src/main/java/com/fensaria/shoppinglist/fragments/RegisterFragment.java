/*
 * Registration form. When name, mail and password are all non-empty, it builds a User with the
 * three values and passes it to the host through onRegistered; otherwise it shows a toast. The
 * host must implement OnRegisterFragmentInteractionListener, and the fragment makes no server call
 * itself.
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

public class RegisterFragment extends Fragment implements View.OnClickListener {

    private EditText textName;
    private EditText textMail;
    private EditText textPass;

    private OnRegisterFragmentInteractionListener mListener;

    /**
     * Factoria del fragment de registro
     * @return Fragment creado
     */
    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        textName = view.findViewById(R.id.textName);
        textMail = view.findViewById(R.id.textMail);
        textPass = view.findViewById(R.id.textPass);
        // Only the register button gets this fragment as listener, so onClick does not check which
        // view was clicked.
        view.findViewById(R.id.butRegister).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails if the host does not implement the listener. The rethrown exception
            // names the activity.
            mListener = (OnRegisterFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRegisterFragmentInteractionListener");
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
        //Registrar el usuario con los datos del formulario
        if (!"".equals(textName.getText().toString()) && !"".equals(textMail.getText().toString())
                && !"".equals(textPass.getText().toString())) {
            // The new User carries only the typed name, mail and password, passed untrimmed. An
            // empty field stops here with a toast instead.
            User user = new User();
            user.setUsername(textName.getText().toString());
            user.setMail(textMail.getText().toString());
            user.setPassword(textPass.getText().toString());
            mListener.onRegistered(user);
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_fields_empty), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Interface que tienen que implementar las actividades que tengan este fragment
     */
    public interface OnRegisterFragmentInteractionListener {
        /**
         * Receives the filled User; sending it anywhere is up to the host.
         */
        void onRegistered(User user);
    }
}
