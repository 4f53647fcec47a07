/*
 * Shows the server and device settings held in MainActivity's static fields, lets the user edit
 * them, and on Save copies the edited text back into those fields and persists each value under
 * its own key through DBTracker.sysDbKvint into MainActivity.db. onCreate fills the fields from
 * MainActivity's current values, so those must be loaded before this screen opens. Exit closes the
 * screen without saving, so unsaved edits are dropped.
 */
package com.albedex.kvttracker;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class SetActivit extends Activity {
	EditText edSrvAdres = null;
	EditText edSrvDB = null;
	EditText edSrvUser = null;
	EditText edSrvPsw = null;
	EditText edTaKod = null;
	EditText edID = null;
	EditText edPswAdmin = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		edSrvAdres = findViewById(R.id.edSrv); 
		edSrvDB = findViewById(R.id.edDB);
		edSrvUser = findViewById(R.id.edUser);
		edSrvPsw = findViewById(R.id.edPasw);
		edID = findViewById(R.id.edID);
		edPswAdmin = findViewById(R.id.edAdm);

		edSrvAdres.setText(MainActivity.srvAdres);
		edSrvDB.setText(MainActivity.srvDB);
		edSrvUser.setText(MainActivity.srvUser);
		edSrvPsw.setText(MainActivity.srvPsw);
		// kodObj is an int, so it is shown as text here and parsed back in saveSet.
		edID.setText(String.valueOf(MainActivity.kodObj));
		edPswAdmin.setText(MainActivity.pswAdmin);
		

		

		// Keeps the soft keyboard hidden when the screen opens, until the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.
			      SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetActivit.this.finish();
			}
		});
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				saveSet();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu resource, so no menu items are added here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each field's text replaces its MainActivity value before anything is written, and kodid is
	 * stored after the parse. It therefore holds the ID actually kept: typing "abc" while kodObj
	 * is 7 stores "7".
	 */
	private void saveSet(){
		MainActivity.srvAdres = edSrvAdres.getText().toString();
		MainActivity.srvDB = edSrvDB.getText().toString();
		MainActivity.srvUser = edSrvUser.getText().toString();
		MainActivity.srvPsw = edSrvPsw.getText().toString();
		MainActivity.pswAdmin = edPswAdmin.getText().toString();
		// An empty ID field is replaced by "0" and shown as such, so Integer.valueOf never sees an
		// empty string; an ID that is no int keeps the previous one, shown again.
		if(edID.getText().toString().equals("")) edID.setText("0");
		try {
			MainActivity.kodObj = Integer.valueOf(edID.getText().toString());
		} catch (NumberFormatException e) {
			edID.setText(String.valueOf(MainActivity.kodObj));
		}
		
		DBTracker.sysDbKvint.writeSysIniStr("srvadres", MainActivity.srvAdres, MainActivity.db);
		DBTracker.sysDbKvint.writeSysIniStr("srvdb", MainActivity.srvDB, MainActivity.db);
		DBTracker.sysDbKvint.writeSysIniStr("srvuser", MainActivity.srvUser, MainActivity.db);
		DBTracker.sysDbKvint.writeSysIniStr("srvpsw", MainActivity.srvPsw, MainActivity.db);
		DBTracker.sysDbKvint.writeSysIniStr("pswadmin", MainActivity.pswAdmin, MainActivity.db);

		DBTracker.sysDbKvint.writeSysIniStr("kodid", String.valueOf(MainActivity.kodObj), MainActivity.db);
		
	
	}
}
