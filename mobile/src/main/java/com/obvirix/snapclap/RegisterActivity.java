/*
 * Shows the sign-up form and sends its five fields to the account server as one registration
 * request. RegistrationCallback receives the reply, along with the email and password. Each field
 * gets a RegisterTextWatcher that carries its index. That index follows the order of the ids
 * array, which is also the order of inputFields and of the doc comment below.
 */
package com.obvirix.snapclap;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.obvirix.snapclap.data.RegistrationRequest;

/**
 * The sign-up form: username 0, email 1 (where the server's email error shows), password 2 and
 * its confirmation 3, country 4.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    final EditText[] inputFields = new EditText[5];
    View submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        final int[] ids = {R.id.inputUsername, R.id.inputEmail, R.id.inputPassword, R.id.inputConfirm, R.id.inputCountry};
        for (int i = 0; i < ids.length; i++) {
            inputFields[i] = findViewById(ids[i]);
            inputFields[i].addTextChangedListener(new RegisterTextWatcher(this, i));
        }
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The button is disabled before the request goes out, so further taps cannot queue another
        // registration while this one is pending.
        submitButton.setEnabled(false);
        final String email = inputFields[1].getText().toString().trim();
        final String password = inputFields[2].getText().toString();
        // Username, email and country are trimmed. The password and its confirmation are sent
        // exactly as typed, so leading or trailing spaces count.
        AcraApplication.getSnapClapApi().register(new RegistrationRequest(email, password, inputFields[3].getText().toString(),
                inputFields[0].getText().toString().trim(), inputFields[4].getText().toString().trim()))
                .enqueue(new RegistrationCallback(this, email, password));
    }

    static void logMessage(String msg) {
        Log.v("RegisterActivity", msg);
    }

    /**
     * Failures are passed to LoginActivity's handler, so both screens react to a failed request
     * through the same code.
     */
    static void handleFailure(Activity activity, Throwable t) {
        LoginActivity.handleFailure(activity, t);
    }
}
