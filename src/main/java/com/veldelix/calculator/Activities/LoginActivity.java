/*
 * At creation the activity either forwards an already signed-in user at once or shows the form.
 * Both that case and a successful sign-in go through Open_Main, which also finishes this activity
 * so Back does not return to it. Sign-in runs asynchronously, and only its success is handled.
 */
package com.veldelix.calculator.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.veldelix.calculator.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Launcher: a signed-in user goes straight to MainActivity; anyone else signs in with email and
 * password.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText Email;
    private EditText Password;

    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();
        // Returning here skips setContentView, so no form is built and Email and Password stay
        // null for an activity that is already finishing.
        if (mAuth.getCurrentUser() != null) {
            Open_Main();
            return;
        }

        setContentView(R.layout.activity_login);
        Email = findViewById(R.id.email_login);
        Password = findViewById(R.id.password_login);

        findViewById(R.id.sign_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = Email.getText().toString();
                String password = Password.getText().toString();
                // Empty fields stop the attempt before any call to FirebaseAuth; a field holding
                // only spaces is not empty and passes.
                if (email.equals("") || password.equals("")) {
                    Toast.makeText(LoginActivity.this, "Enter email and password", Toast.LENGTH_SHORT).show();
                    return;
                }
                mAuth.signInWithEmailAndPassword(email, password).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        Open_Main();
                    }
                });
            }
        });
    }

    private void Open_Main() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
