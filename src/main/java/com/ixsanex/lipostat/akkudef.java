/*
 * Form for entering a new battery. The caller passes "id" as the smallest allowed id, which also
 * pre-fills the id field. The OK handler checks each field in turn and returns without feedback on
 * any empty, non-integer or out-of-range value. Only when every check passes does it put the
 * battery into the result Intent through Accu.Store and finish with RESULT_OK.
 */
package com.ixsanex.lipostat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

//----------------------------------------------------------------------------
public class akkudef extends Activity {
	//------------------------------------------------------------------------
	private int nextid;
	private TextView tv;
	private Button ok;
	//------------------------------------------------------------------------
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.akkudef);
		Bundle extras = getIntent().getExtras();
		// A missing "id" gives -1 and calls finish, but onCreate still runs to the end.
		nextid = extras.getInt("id", -1);
		if (nextid < 0)
			finish();
		tv = (TextView) findViewById(R.id.identry);
		tv.setText(Integer.toString(nextid));
		//------------------------------------------------------------------------
		ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			//------------------------------------------------------------------------
			public void onClick (View v) {
				Accu accu = new Accu();
				Intent intent = new Intent();
				try {
					TextView tv = (TextView) findViewById(R.id.capentry);
					String s = tv.getText().toString();
					if (s.length() == 0)
						return;
					// parseInt throws on input that is not an integer, for example an overflowing
					// number; the catch below rejects it like an empty field.
					accu.cap = Integer.parseInt(s);
					// Capacity, cells and load must be positive; cycles may be zero.
					if (accu.cap <= 0)
						return;
					tv = (TextView) findViewById(R.id.cellentry);
					s = tv.getText().toString();
					if (s.length() == 0)
						return;
					accu.cell = Integer.parseInt(s);
					if (accu.cell <= 0)
						return;
					tv = (TextView) findViewById(R.id.loadentry);
					s = tv.getText().toString();
					if (s.length() == 0)
						return;
					accu.load = Integer.parseInt(s);
					if (accu.load <= 0)
						return;
					tv = (TextView) findViewById(R.id.manuentry);
					s = tv.getText().toString();
					if (s.length() == 0)
						return;
					// Taken as typed; Accu's string forms escape any commas.
					accu.manu = s;
					tv = (TextView) findViewById(R.id.cycentry);
					s = tv.getText().toString();
					if (s.length() == 0)
						return;
					accu.cyc = Integer.parseInt(s);
					if (accu.cyc < 0)
						return;
					tv = (TextView) findViewById(R.id.identry);
					s = tv.getText().toString();
					if (s.length() == 0)
						return;
					accu.id = Integer.parseInt(s);
					// The id may be edited but not below the number passed in.
					if (accu.id < nextid)
						return;
					// Writes all seven extras; empty is not on the form and stays 0.
					accu.Store(intent);
					setResult(RESULT_OK, intent);
					finish();
				} catch (NumberFormatException e) {
					return;
				}
			}
		});
	}
}
