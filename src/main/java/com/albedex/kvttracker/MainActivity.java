/*
 * Main screen of a GPS route recorder. onCreate opens the local SQLite database, loads the admin
 * password, server settings and object code, wires the buttons and registers a receiver for live
 * fix updates. Start, pause, resume and stop change static fields on KvtGPSService, start or stop
 * that service, and log each step as a row in the "stat" table with sync "F". Sending runs
 * trSendDB with a Handler that drives a progress dialog on the UI thread. The settings screen is
 * reached through the menu and, if a password is set, a password prompt.
 */
package com.albedex.kvttracker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Date;

public class MainActivity extends Activity {


	/**
	 * Shared writable connection opened in onCreate. It is used by every "stat" insert here and
	 * stays null until onCreate has run.
	 */
	static SQLiteDatabase db;
	/**
	 * An empty value means StartSet opens the settings screen without asking for a password.
	 */
	static String pswAdmin="";
	/**
	 * Default object code, replaced in onCreate by the "kodid" setting.
	 */
	static int kodObj=1;
	Button btnStart;
	Button btnStop;
	Button btnPause;
	Button btnSend;
	Button btnSound;

	DBTracker dbHelper;
	BroadcastReceiver br;
	/**
	 * Filter action for the receiver registered in onCreate. PARAM_ACTION picks the case: 1
	 * carries a fix to display, 2 resets the buttons to the idle state, and other values are
	 * ignored.
	 */
	public final static String BROADCAST_ACTION="com.albedex.kvttracker";
	public static final String PARAM_CNT    = "cnt";
	public static final String PARAM_LONG   = "long";
	public static final String PARAM_LAT    = "lat";
	public static final String PARAM_SPEED  = "speed";
	public static final String PARAM_CNTSAT  = "cntSat";
	public static final String PARAM_FIXSAT  = "fixSat";
	public static final String PARAM_ACTION  = "action";

    /**
     * Server connection settings read from the settings table in onCreate. They are static, so
     * they can be reached without an instance of this activity.
     */
    static String srvAdres;
    static String srvDB;
    static String srvUser;
    static String srvPsw;

	TextView tvInfo;

	public static final String DBNAME="kvt_tracker.db";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		dbHelper = new DBTracker(this, DBNAME, null, DBTracker.revDB);
		db = dbHelper.getWritableDatabase();

		// These reads take db, so they must come after getWritableDatabase above.
		pswAdmin=DBTracker.sysDbKvint.getSysIniStr("pswadmin", db);
		srvAdres=DBTracker.sysDbKvint.getSysIniStr("srvadres", db);
		srvDB=DBTracker.sysDbKvint.getSysIniStr("srvdb", db);
		srvUser=DBTracker.sysDbKvint.getSysIniStr("srvuser", db);
		srvPsw=DBTracker.sysDbKvint.getSysIniStr("srvpsw", db);
		kodObj=DBTracker.sysDbKvint.getSysIniInt("kodid", db);

		tvInfo=findViewById(R.id.tvInfo);
		tvInfo.setBackgroundColor(getResources().getColor(R.color.clBlack));
		tvInfo.setTextColor(getResources().getColor(R.color.clGreen));
		// Six blank lines match the six lines each action 1 update writes, so the panel keeps the
		// same height before the first fix arrives.
		tvInfo.setText("\n\n\n\n\n\n");

		btnSound = findViewById(R.id.btnSnd);
		btnSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is static on the service class, so the toggle survives this activity
				// being recreated. setSoundBtn then redraws the icon to match.
				KvtGPSService.flSound=!KvtGPSService.flSound;
				setSoundBtn();
			}
		});
		// Sets the initial icon from the current flag value rather than assuming sound is on.
		setSoundBtn();
		
		btnStart = findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
            
			@Override
			public void onClick(View v) {
				// Asks for confirmation first. startMrt runs only on "Да", and cancelling does
				// nothing.
				AlertDialog.Builder md=new AlertDialog.Builder( MainActivity.this);
				md.setTitle("Запрос");
				md.setIcon(R.drawable.help);
				md.setMessage("Начать запись маршрута?");
				md.setCancelable(false);
				md.setPositiveButton("Да", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startMrt();
					}
				});
				md.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				md.show();
				
			}
		});
		btnStop= findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// stopGpsService shows its own confirmation, so nothing stops on this click alone.
				stopGpsService(); 
			}
		});
		
		btnPause = findViewById(R.id.btnPause);
		btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOffPause();
			}
		});
		
		btnSend = findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder md=new AlertDialog.Builder( MainActivity.this);
				md.setTitle("Запрос");
				md.setIcon(R.drawable.help);
				md.setMessage("Выполнить отправку данных?");
				md.setCancelable(false);
				md.setPositiveButton("Да", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
                        SendDB();
					}
				});
				md.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				md.show();
			}
		});

		Button btnExit=findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Restores the button state from whether the service is still running, since the activity
		// may be recreated while recording continues. When paused, the button reads "Дальше" with
		// the run icon; otherwise it reads "Пауза" with the pause icon.
		if (isMyServiceRunning()) {
			btnStart.setEnabled(false);
			btnPause.setEnabled(true);
			btnStop.setEnabled(true);
            if(KvtGPSService.flPause){
                btnPause.setText("Дальше");
                setDrawPause(2);
       		}else{
			 	btnPause.setText("Пауза");
                setDrawPause(1);
            }
		}else {			
			btnStart.setEnabled(true);
			btnPause.setText("Пауза");
			setDrawPause(1);
			btnPause.setEnabled(false);
			btnStop.setEnabled(false);					 
		}

		// рег-ем BroadcastReceiver
		br = new BroadcastReceiver() {
			// действия при получении сообщений
			public void onReceive(Context context, Intent intent) {

				// Shows coordinates with exactly seven decimals and at least one integer digit,
				// e.g. 37.6 becomes "37.6000000".
				DecimalFormat df = new DecimalFormat("#######0.0000000");
										
				// Missing extras default to 0, so a broadcast without an action changes nothing.
				int act = intent.getIntExtra(PARAM_ACTION, 0);
				if (act==1) {

					int cnt=0;
					int sat= 0;
					int fixSat=0;
					double coord_x=0;
					double coord_y=0;
					cnt = intent.getIntExtra(PARAM_CNT, 0);
					sat  = intent.getIntExtra(PARAM_CNTSAT, 0);
					fixSat  = intent.getIntExtra(PARAM_FIXSAT, 0);
					coord_x = intent.getDoubleExtra(PARAM_LONG, 0);
					coord_y = intent.getDoubleExtra(PARAM_LAT, 0);
					String s = "Долгота: " + df.format(coord_x) + "\n";
					s = s + "Широта: " + df.format(coord_y) + "\n";
					s = s + "Скорость: " + new DecimalFormat("#######0.0").format(intent.getDoubleExtra(PARAM_SPEED, 0)) + "\n";
					s = s + "Спутников всего: " + String.valueOf(sat) + "\n";
					s = s + "Спутников активных: " + String.valueOf(fixSat) + "\n";
					s = s + "Число точек: " + String.valueOf(cnt) + "\n";
					// Text colour follows the active satellite count. More than 5 is green, 4–5 is
					// yellow and 0–3 is red; for example, fixSat=4 fails ">5", passes ">3" and
					// turns yellow.
					if (fixSat>5) tvInfo.setTextColor(Color.parseColor("#00FF00"));
					else if (fixSat>3) tvInfo.setTextColor(Color.parseColor("#FFFF00"));
					else tvInfo.setTextColor(Color.parseColor("#FF0000"));
					tvInfo.setText(s);
					
				}
				// Puts the buttons in the same idle state as the not-running branch in onCreate.
				if (act==2) {
					btnStart.setEnabled(true);
					btnPause.setText("Пауза");
					setDrawPause(1);
					btnPause.setEnabled(false);
					btnStop.setEnabled(false);
				}
			}
		};
		// создаем фильтр для BroadcastReceiver
		IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
		// регистрируем
		registerReceiver(br, intFilt);
	}

	/**
	 * Происходит уничтожение объекта
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate so the receiver is not left registered after the
		// activity is gone.
		unregisterReceiver(br);
	}
	
	// Окончание записи маршрута

	private void stopGpsService() {

		AlertDialog.Builder md = new AlertDialog.Builder(MainActivity.this);

		md.setTitle("Запрос");
		md.setIcon(R.drawable.help);
		md.setMessage("Закончить запись маршрута?");
		md.setCancelable(false);
		md.setPositiveButton("Да", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				
				// Stops the service first, then logs operation 4 for the current route with the
				// stored GPS status. The buttons are not changed here; in this class only an
				// action 2 broadcast resets them.
				stopService(new Intent(MainActivity.this, KvtGPSService.class));
				ContentValues cv = new ContentValues();
				cv.put("ntrc", KvtGPSService.curMrt);
				// In android.text.format.DateFormat, "kk" is the hour from 1 to 24, so midnight is
				// written as 24.
				cv.put("dttm",(String) DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()));
				// Operation codes used in this class: 1 for start and resume, 3 for pause, 4 for
				// stop. sync "F" marks the row as not yet sent.
				cv.put("oper", 4);
				cv.put("stat", KvtGPSService.lsStat);
				cv.put("sync", "F");
				db.insert("stat", null, cv);
			}
		});
		md.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		md.show();
	}

	// проверка запущен ли сервис

	private boolean isMyServiceRunning() {
		// Matches by fully qualified class name against every running service. Integer.MAX_VALUE
		// puts no cap on the list size.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (KvtGPSService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

    //отправка базы данных на сервер


	

	 private void SendDB(){
			progress = new ProgressDialog(this);
			progress.setTitle("Отправка данных");
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage("Ожидание соеденения");
			// The maximum stays 0 until the first handler message with flag 0 supplies the real
			// total.
			progress.setMax(0);
			progress.setCancelable(false);
			progress.setMessage("Ожидание соеденения");
			progress.setProgress(0);
			progress.show();
			// trSendDB receives hnd, and its progress reaches the dialog through handleMessage
			// below.
			new trSendDB(hnd).start();

	}
	
	
	ProgressDialog progress = null;
	/**
	 * Created during field initialisation on the main thread, so messages are handled on the UI
	 * thread and may touch the dialog directly.
	 */
	Handler hnd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Flag 0 sets the bar maximum from Total, and any other flag sets the current
				// progress to Total. For example, flag 0 with Total 120 followed by flag 1 with
				// Total 30 shows 30 of 120. A sync value of 0 ends the transfer.
				int total = msg.getData().getInt("Total", 0);
				int sync = msg.getData().getInt("sync", 0);
				int error = msg.getData().getInt("error", 0);

				String strComment = msg.getData().getString("Comment");
				int flag = msg.getData().getInt("flag");

				if (flag == 0) {
					progress.setMax(total);
				} else {
					progress.setIndeterminate(false);
					progress.setProgress(total);
				}

				progress.setMessage(strComment);

				if (sync == 0) {
					MainActivity.this.setProgressBarIndeterminateVisibility(false);
					progress.dismiss();
					AlertDialog.Builder ErrSyncDia = new AlertDialog.Builder(
							MainActivity.this);
					ErrSyncDia.setTitle("Отправка данных");
					ErrSyncDia.setIcon(R.drawable.err);

					// error 0 swaps in the success icon and message. Values 1 and 2 keep the error
					// icon, and any other value shows the title with no message.
					if (error == 0) {
						ErrSyncDia.setMessage("Отправка успешно завершена");
						ErrSyncDia.setIcon(R.drawable.ok);
					}
					if (error == 1) {
						ErrSyncDia.setMessage("Ошибка при передачи данных");
					}
					if (error == 2) {
						ErrSyncDia.setMessage("Ошибка подключения к основной БД");
					}

					ErrSyncDia.setPositiveButton("OK", null);
					ErrSyncDia.show();
				}
				break;

			}
		}
	};
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId()==R.id.action_settings){
			StartSet();
			return true;}
		else return super.onOptionsItemSelected(item);
	}
	
	/**
	 * A value of 1 gives the pause icon and anything else the run icon. setCompoundDrawables draws
	 * with the bounds it is given, so they are set to the intrinsic size first.
	 */
	private void setDrawPause(int s){
	Drawable image;

	if (s==1) image=  getResources().getDrawable(R.drawable.pause);
	else image=  getResources().getDrawable(R.drawable.run);

	int h = image.getIntrinsicHeight();
	int w = image.getIntrinsicWidth();
	image.setBounds(0, 0, w, h);
	btnPause.setCompoundDrawables(image, null, null, null);
	
	}
	
	/**
	 * Same icon-sizing step as setDrawPause, choosing the icon from the static sound flag.
	 */
	private void setSoundBtn(){
		Drawable image;
		if (KvtGPSService.flSound)  image=  getResources().getDrawable(R.drawable.sound_onn);
		else image=  getResources().getDrawable(R.drawable.sound_off);
		int h = image.getIntrinsicHeight();
		int w = image.getIntrinsicWidth();
		image.setBounds(0, 0, w, h);
		btnSound.setCompoundDrawables(image, null, null, null);
	}
	
	//установка на паузу или продолжение записи  маршрута	
	
	
	private void onOffPause(){
		
		// Does nothing when the service is not running, so the button has no effect while idle.
		if (isMyServiceRunning()){
		if(KvtGPSService.flPause){
			
			AlertDialog.Builder md=new AlertDialog.Builder( MainActivity.this);
			md.setTitle("Запрос");
			md.setIcon(R.drawable.help);
			md.setMessage("Продолжить запись маршрута?");
			md.setCancelable(false);
			md.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Resuming clears the pause flag and logs operation 1, the same code used when
					// a route starts.
					KvtGPSService.flPause=false;

					ContentValues cv = new ContentValues();
					cv.put("ntrc", KvtGPSService.curMrt);
					cv.put("dttm",(String) DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())); 
					cv.put("oper", 1);
					cv.put("stat", KvtGPSService.lsStat);
					cv.put("sync", "F");
					db.insert("stat", null, cv);
					
					
					btnPause.setText("Пауза");
					setDrawPause(1);
				}
			});			
			md.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});			
			md.show();	

		}else {
			
			
			AlertDialog.Builder md=new AlertDialog.Builder( MainActivity.this);
			md.setTitle("Запрос");
			md.setIcon(R.drawable.help);
			md.setMessage("Приостановить запись маршрута?");
			md.setCancelable(false);
			md.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Pausing sets the static flag and logs operation 3. The service keeps
					// running.
					KvtGPSService.flPause=true;
					
					ContentValues cv = new ContentValues();
					cv.put("ntrc", KvtGPSService.curMrt);
					cv.put("dttm",(String) DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())); 
					cv.put("oper", 3);
					cv.put("stat", KvtGPSService.lsStat);
					cv.put("sync", "F");
					db.insert("stat", null, cv);
					

					
					btnPause.setText("Дальше");
					setDrawPause(2);
				}
			});			
			md.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});			
			md.show();
			
			
		
		}
		
	}}

    //Старт маршрута

	private void startMrt(){
		
		// If GPS is off, lsStat becomes 0 and the location settings screen opens, but recording
		// still starts. The status is written into the start row below.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// проверяем, включен ли модуль GPS
		if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			KvtGPSService.lsStat=0; 
			Intent myIn=new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(myIn); 
		} else
		{
        KvtGPSService.lsStat=1;		
		}
		// A new route number comes from getRegNum. The point counter and both pause flags are
		// reset before startService so the new route does not carry over the old state.
		KvtGPSService.curMrt=DBTracker.sysDbKvint.getRegNum(db); 
		KvtGPSService.cntPoint=0;
        KvtGPSService.flPause=false;
        KvtGPSService.flCurPause=false;
		startService(new Intent(this, KvtGPSService.class));

		
		// Logs the start as operation 1 for the new route.
		ContentValues cv = new ContentValues();
		cv.put("ntrc", KvtGPSService.curMrt);
		cv.put("dttm",(String) DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())); 
		cv.put("oper", 1);
		cv.put("stat", KvtGPSService.lsStat);
		cv.put("sync", "F");
		db.insert("stat", null, cv);
		
		btnStart.setEnabled(false);
		setDrawPause(1);
		btnPause.setEnabled(true);
		setDrawPause(1);
		btnStop.setEnabled(true);

	}
	
	private void StartSet(){
		// An empty admin password skips the prompt.
		if (pswAdmin.equals("")){
			Intent intent = new Intent(this, SetActivit.class);
			startActivity(intent);}
		else{

		final EditText   pswed = new EditText(this);			
		AlertDialog.Builder mdp=new AlertDialog.Builder( MainActivity.this);
		mdp.setView(pswed);
		// A text field with the password variation, so the typed password is masked.
		pswed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);		
		mdp.setTitle("Запрос");
		mdp.setMessage("Пароль администратора");
		mdp.setIcon(R.drawable.help);
		mdp.setCancelable(false);

		pswed.requestFocus();
	
		mdp.setPositiveButton("Вход", new 		
		DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String sp=pswed.getText().toString();
				// Compares the exact text, with no trimming. A wrong entry shows a centred toast
				// and closes the dialog, so the user must open the menu again to retry.
				if (pswAdmin.equals(sp)){
					Intent intent = new Intent(MainActivity.this, SetActivit.class);
					startActivity(intent);
				    dialog.dismiss();}else
					{
					Toast toast=Toast.makeText(MainActivity.this, "Не верный пароль!", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					dialog.dismiss();
					}
			}
		});
		
		mdp.setNegativeButton("Отмена",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		Dialog  d=mdp.create();

		// Asks for the keyboard to show as soon as the password dialog appears. It is set on the
		// created dialog's window before show().
		d.getWindow().setSoftInputMode(
				   		   WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		d.show();
		
		
		
	}
	}
	
}
