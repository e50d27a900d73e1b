/*
 * Sends the email and password to the account server, or asks it to reset the password for the
 * entered email. Both calls run asynchronously and report through callbacks. Each field gets a
 * LoginTextWatcher that is told its index.
 */
package com.obvirix.snapclap;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obvirix.snapclap.data.EmailRequest;

import java.net.UnknownHostException;

/**
 * The email login form (email 0, password 1), with a password reset link.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    final EditText[] inputFields = new EditText[2];
    View submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        inputFields[0] = findViewById(R.id.inputEmail);
        inputFields[1] = findViewById(R.id.inputPassword);
        for (int i = 0; i < inputFields.length; i++) {
            inputFields[i].addTextChangedListener(new LoginTextWatcher(this, i));
        }
        submitButton = findViewById(R.id.btnSubmit);
        // Starts disabled; onClick also disables it while a login is pending.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);
        findViewById(R.id.btnResetPassword).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed, while the password is sent exactly as typed.
        final String email = inputFields[0].getText().toString().trim();
        if (v.getId() == R.id.btnSubmit) {
            submitButton.setEnabled(false);
            AcraApplication.getSnapClapApi().loginWithEmail(email, inputFields[1].getText().toString())
                    .enqueue(new EmailLoginCallback(this, email));
        } else {
            // Any other click is the reset button, which uses the email field only.
            AcraApplication.getSnapClapApi().resetPassword(new EmailRequest(email)).enqueue(new PasswordResetCallback(this));
        }
    }

    static void logMessage(String msg) {
        // All log lines go out at verbose level under one fixed tag.
        Log.v("LoginActivity", msg);
    }

    /**
     * An unknown host shows the network error; any other failure shows its message.
     */
    static void handleFailure(Activity activity, Throwable t) {
        // String.valueOf turns a missing message into the text null instead of passing null on.
        final String msg = t instanceof UnknownHostException ? activity.getString(R.string.networkError) : String.valueOf(t.getMessage());
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
