package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for Facebook's login screen: the person types the account's name, and Log in answers
 * RESULT_OK with it in "name". Back cancels.
 */
public class LoginActivity extends Activity {

	static final String NAME = "name";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText name = new EditText(this);
		name.setHint("Facebook name");
		final Button login = new Button(this);
		login.setText("Log in");
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				LoginActivity.this.setResult(RESULT_OK, new Intent().putExtra(NAME, name.getText().toString()));
				LoginActivity.this.finish();
			}
		});
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(name);
		layout.addView(login);
		this.setContentView(layout);
	}
}
