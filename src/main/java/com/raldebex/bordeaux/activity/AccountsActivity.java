package com.raldebex.bordeaux.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.raldebex.bordeaux.R;
import com.raldebex.bordeaux.utils.Util;

/**
 * Stand-in for the sign-in screen: the sign-in services are not rebuilt here. The user gives an
 * account name, the session cookie that Util.getCookie returns is stored for it, and the screen
 * closes.
 */
public class AccountsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts);
		final EditText accountName = (EditText) findViewById(R.id.account_name);
		findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// commit writes at once, so the cookie is stored before finish runs. An empty name
				// still stores "account=" with nothing after it.
				getSharedPreferences(Util.PREFS_NAME, MODE_PRIVATE).edit()
						.putString("cookie", "account=" + accountName.getText().toString().trim()).commit();
				finish();
			}
		});
	}
}
