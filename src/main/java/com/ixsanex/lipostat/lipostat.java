/*
 * Keeps a list of battery packs and their charge records in a local SQLite database, and drives
 * the screens that scan, add, charge, delete, sort, back up and restore them. LoadAccusDB reads
 * the accu table in the chosen sort order into the accus list of encoded strings, and AccuAdapter
 * shows that list directly. After a database change the code either reloads the list or edits
 * accus to match and calls notifyDataSetChanged. QR scans go to an external barcode scanner and
 * come back through onActivityResult, where the request code chooses between adding an accu,
 * recording a charge and a fast charge. Backup writes all rows to akkus.txt on external storage
 * and mails the file; restore empties both tables and reads that file back.
 */
package com.ixsanex.lipostat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class lipostat extends Activity {
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which screen returned.
	 */
	static final int ACT_SCAN = 0;
	static final int ACT_NEW = 1;
	static final int ACT_CHARGE = 2;
	static final int ACT_SHOWCHARGE = 3;
	static final int ACT_FASTSCAN = 4;
	
	/**
	 * Ids for showDialog; the activity caches the dialog that onCreateDialog builds under each id.
	 */
	static final int DIALOG_DEL = 0;
	static final int DIALOG_DOIMP = 1;
	
	/**
	 * Context-menu item ids, matched in onContextItemSelected; the same values set their display
	 * order.
	 */
	static final int CTX_CHARGE = 0;
	static final int CTX_EMPTY = 1;
	static final int CTX_DEL = 2;
	static final int CTX_QR = 3;
	
	/**
	 * Options-menu item ids, offset from Menu.FIRST and matched in onOptionsItemSelected.
	 */
	static final int MENU_SCAN = Menu.FIRST;
	static final int MENU_NEW = Menu.FIRST + 1;
	static final int MENU_MAIL = Menu.FIRST + 2;
	static final int MENU_SORT = Menu.FIRST + 3;
	static final int MENU_FASTSCAN = Menu.FIRST + 4;
	static final int MENU_RESTORE = Menu.FIRST + 5;
	/**
	 * Kept so that a finished fast scan can reopen the scanner by passing this same item to
	 * onOptionsItemSelected.
	 */
	private MenuItem fastscanmenu;

	/**
	 * One shared toast whose text is replaced, so a new message takes over one still showing
	 * instead of queuing behind it.
	 */
	private Toast toast;

	private AccuAdapter acla;
	private ListView acl;
	/**
	 * Opens akkus.db; each method gets a database from it and closes that database when done.
	 */
	private AccuHelper accudb;
	/**
	 * Highest accu id seen when loading, scanning or importing; MENU_NEW offers lastid+1 to the
	 * definition screen.
	 */
	private int lastid = 0;
	/**
	 * Text for the next dialog, read only when onCreateDialog builds that dialog.
	 */
	private String dialog_message;
	/**
	 * List index of the accu waiting for delete confirmation; -1 until one is chosen.
	 */
	private int lastsel = -1;
	/**
	 * Sort key for LoadAccusDB: 0 id, 1 capacity, 2 cells, 3 load, 4 manufacturer; kept in
	 * preferences across runs.
	 */
	private int accusort = 0;
	/**
	 * 0 sorts ascending; any other value sorts descending.
	 */
	private int accusortdir = 0;
		
	/** Kodierte Akkudaten der Liste */
	private List<String> accus = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		toast = Toast.makeText(lipostat.this, "", Toast.LENGTH_SHORT);
		accudb = new AccuHelper(this);
	}
	
	
    @Override
    public void onResume() {
		// The sort settings are read before LoadAccusDB so the list comes up in the order that
		// onStop saved.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
   		accusort = settings.getInt("accusort", 0);
   		accusortdir = settings.getInt("accusortdir", 0);
        super.onResume();
		
		// The list is reloaded on every resume, so changes made while the activity was stopped
		// appear; the adapter is rebuilt around the same accus list.
		LoadAccusDB();
		acl = (ListView)findViewById(R.id.acculist);
		acla = new AccuAdapter(lipostat.this);
		acl.setAdapter(acla);
		registerForContextMenu(acl);
		
		// Tapping a row opens its charge history: the charges with that accu's id, oldest first,
		// copied into the intent with the total under "charges". An accu with no charges opens
		// nothing.
		acl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Accu accu = new Accu();
				accu.Decode(accus.get(pos));
				SQLiteDatabase db = accudb.getReadableDatabase();

				// The three columns are passed as one comma-joined string, which becomes the
				// column list of the SELECT.
				Cursor c = db.query(CHARGE_TABLE_NAME, 
					new String[] { "id,charge,millis" }, "id="+accu.id, null, null, null, "millis ASC");
				int l = c.getCount();
				
				if(l>0) {
					Intent in = new Intent(lipostat.this, ShowCharges.class);
					accu.Store(in);

					Charge chg = new Charge();
					c.moveToFirst();
					// One Charge object is refilled from each row and stored with its row index i.
					for(int i=0; i<l; i++) {
						chg.GetCursor(c);
						chg.Store(in, i);
						c.moveToNext();
					}
					in.putExtra("charges", l);
					startActivityForResult(in, ACT_SHOWCHARGE);
				}
				c.close();
				db.close();
			}
		});
    }

    @Override
    public void onStop(){     
       // Saves the sort choice so the next onResume restores it.
       SharedPreferences settings = getPreferences(MODE_PRIVATE);
       SharedPreferences.Editor editor = settings.edit();
       editor.putInt("accusort", accusort);
       editor.putInt("accusortdir", accusortdir);
       editor.commit();
       super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SCAN, 0, "Akku QR-Code scannen").setIcon(android.R.drawable.ic_menu_camera);
        fastscanmenu = menu.add(0, MENU_FASTSCAN, 0, "Akku Blitzladung").setIcon(android.R.drawable.star_big_off);
        menu.add(0, MENU_NEW, 0, "neuen Akku anlegen").setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, MENU_MAIL, 0, "Datensicherung").setIcon(android.R.drawable.ic_menu_send);
        menu.add(0, MENU_RESTORE, 0, "Datenwiederherstellung").setIcon(android.R.drawable.ic_menu_upload);
        menu.add(0, MENU_SORT, 0, "Sortieren").setIcon(android.R.drawable.ic_menu_sort_by_size);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	// Only the accu list has a context menu; its header is the name decoded from the entry at
    	// the pressed position.
    	if (v.getId() == R.id.acculist) {
    		Accu accu = new Accu(); 
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    		accu.Decode(accus.get(info.position));
    		menu.setHeaderTitle(accu.getName());
    		menu.add(0, CTX_CHARGE, 0, "Akku geladen");
    		menu.add(0, CTX_EMPTY, 1, "Akku entladen");
    		menu.add(0, CTX_DEL, 2, "Akku löschen");
    		menu.add(0, CTX_QR, 3, "QR-Code erzeugen");
    	 }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        // The message is taken from dialog_message when the dialog is built; CTX_DEL calls
        // removeDialog first so that each delete shows the current accu's name.
        case DIALOG_DEL:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(dialog_message)
                       .setCancelable(false)
                       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int id) {
	        					// The index is checked again because the list may have changed
	        					// since the menu was opened.
	        					if(lastsel>=0 && lastsel<accus.size()) {
	        						Accu accu = Accu.GetList(accus, lastsel);
									SQLiteDatabase db = accudb.getWritableDatabase();
	        						// Deletes the list entry, the accu row and every charge row
	        						// with that id, then VACUUM shrinks the database file.
	        						accus.remove(lastsel);
	        						db.delete(ACCU_TABLE_NAME, "id="+accu.id, null);
	        						db.delete(CHARGE_TABLE_NAME, "id="+accu.id, null);
	        						db.execSQL("VACUUM");
	        						db.close();
	        						acla.notifyDataSetChanged();
	        					}
	        				}});
            builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
						        		@Override
						        		public void onClick(DialogInterface dialog, int id) {
						        			dialog.cancel();
						        		}});
            dialog = builder.create();
            break;
            
        // On yes, the import replaces both tables from akkus.txt and the list is reloaded. A toast
        // then reports the row counts, for example "4 Akkus mit 37 Ladungen".
        case DIALOG_DOIMP:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage(dialog_message)
                       .setCancelable(false)
                       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int id) {
	        					ImportAccu();
	        					LoadAccusDB();
		        				acla.notifyDataSetChanged();
								SQLiteDatabase db = accudb.getReadableDatabase();
								long al = DatabaseUtils.queryNumEntries(db, ACCU_TABLE_NAME);
								long cl = DatabaseUtils.queryNumEntries(db, CHARGE_TABLE_NAME);
								toast.setText(al+" Akkus mit "+cl+" Ladungen");
		        				toast.show();
	        				}});
            builder2.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
						        		@Override
						        		public void onClick(DialogInterface dialog, int id) {
						        			dialog.cancel();
						        		}});
            dialog = builder2.create();
            break;

        default:
        	dialog = null;
        }
        return dialog;
    }

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// The scanned text goes to ScanAccu; the orientation lock set before scanning is released
		// whatever the result.
		case ACT_SCAN:
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				ScanAccu(contents);
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		
		// Records a charge without asking, using half the capacity and the current time, for an
		// accu already in the database. Example: cap 2200 gives 1100; integer division makes 2201
		// give 1100 too. Ids not in the database are ignored.
		case ACT_FASTSCAN:
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				Accu accu = new Accu();
				 
				// A scan that fails Decode leaves here, before the orientation is released or the
				// scanner reopened.
				if(!accu.Decode(contents)) break; 
				if(AccuExists(accu.id)) {
					Calendar c = Calendar.getInstance();
					long now = c.getTimeInMillis();
					Charge chg = new Charge();
					SQLiteDatabase db = accudb.getWritableDatabase();
					chg.id = accu.id;
					chg.charge = accu.cap/2;
					chg.millis = now;
					accudb.InsertCharge(db, chg);
					db.close();
					toast.setText("Blitzladung gespeichert");
					toast.show();
					acla.notifyDataSetChanged();
				}
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			// After a successful scan the scanner starts again, so fast charges can be recorded
			// one after another until a scan is cancelled.
			if (resultCode == RESULT_OK) {
				onOptionsItemSelected(fastscanmenu);
			}
			break;
		
		// The definition screen returns the new accu's fields as extras, and only a QR image is
		// made here; the accu enters the list and database when that code is scanned through
		// ScanAccu.
		case ACT_NEW:
			if (resultCode == RESULT_OK) {
		    	Accu accu = new Accu();
		    	accu.Restore(intent.getExtras());
				if(CreateQR(accu)) {
					toast.setText("QR-Code erzeugt");
					toast.show();
				}
	        }
			break;
			
		// The charge screen returns the accu id; a missing id (-1) does nothing. "Empty" set to 1
		// marks the accu empty; otherwise the extras hold a charge with date and time.
		case ACT_CHARGE:
			if (resultCode == RESULT_OK) {
				Bundle b = intent.getExtras();
				int id = b.getInt("id", -1);
				if(id>=0) {
					int empty = b.getInt("Empty", 0);
					if(empty == 1) {
						int idx = FindAccu(id);
						if(idx>=0) {
							ContentValues vals = new ContentValues();
							Accu accu = Accu.GetList(accus, idx);
							SQLiteDatabase db = accudb.getWritableDatabase();
							vals.put("empty", 1);
							db.update(ACCU_TABLE_NAME, vals, "ID="+accu.id, null);
							db.close();
			                acla.notifyDataSetChanged();
						}
					}
					else {
						ContentValues vals = new ContentValues();
						Charge chg = new Charge();
						// "Charge" must be integer text for Integer.parseInt.
						int charge = Integer.parseInt(b.getString("Charge"));
						String date = b.getString("Date");

						String time = b.getString("Time");
			    		// The date is split on dots or commas into day, month and year; any other
			    		// number of parts drops the entry. The month is reduced by 1 because
			    		// Calendar months start at 0.
			    		String[] css = date.replace(".", ",").split(",");
						if(css.length!=3) break;

						int day = Integer.parseInt(css[0]);
						int month = Integer.parseInt(css[1])-1;
						int year = Integer.parseInt(css[2]);

						// The time is "hour:minute", for example "14:30" gives 14 and 30.
						// Calendar.set leaves the seconds and milliseconds of the current moment
						// in the result.
						css = time.split(":");
						int hour = Integer.parseInt(css[0]);
						int minute = Integer.parseInt(css[1]);

						Calendar c = Calendar.getInstance();
						c.set(year, month, day, hour, minute);
						long ltime = c.getTimeInMillis();
						
						chg.id = id;
						chg.charge = charge;
						chg.millis = ltime;
						SQLiteDatabase db = accudb.getWritableDatabase();
						accudb.InsertCharge(db, chg);
						// Saving a charge also clears the accu's empty flag.
						vals.put("empty", 0);
						db.update(ACCU_TABLE_NAME, vals, "ID="+id, null);
						db.close();
						toast.setText("Ladung gespeichert");
		        		toast.show();
		        	}
					acla.notifyDataSetChanged();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The scanner is started through its SCAN intent action in QR mode, with the orientation
	    // locked until onActivityResult releases it. If no app handles the intent,
	    // startActivityForResult throws and the toast asks for the scanner to be installed.
	    case MENU_SCAN:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				try {
					Intent i = new Intent("com.google.zxing.client.android.SCAN");
					i.putExtra("SCAN_MODE", "QR_CODE_MODE");
					startActivityForResult(i, ACT_SCAN);
				} catch (Exception e) {
					toast.setText("Barcode Scanner installieren!");
					toast.show();
				}
				break;

	    case MENU_FASTSCAN:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			try {
				Intent i = new Intent("com.google.zxing.client.android.SCAN");
				i.putExtra("SCAN_MODE", "QR_CODE_MODE");
				startActivityForResult(i, ACT_FASTSCAN);
			} catch (Exception e) {
				toast.setText("Barcode Scanner installieren!");
				toast.show();
			}
			break;
			
		case MENU_NEW:
			Intent i = new Intent(this, akkudef.class);
			// The new accu gets the next id after the highest one loaded from the database,
			// scanned or imported.
			i.putExtra("id",  lastid+1);
			startActivityForResult(i, ACT_NEW);
	        break;
	        
		// The recipient is the name of the last account AccountManager returns, or an empty string
		// if there are none. The file is exported first and then attached by path; the subject
		// carries today's day.month.year.
		case MENU_MAIL:
			String mail = new String();
	        Account[] accounts = AccountManager.get(this).getAccounts();
	        for (Account account : accounts) {
				mail = account.name;
	        }
			Calendar c = Calendar.getInstance();
	        c.setTime(new Date());
	        
	        ExportAccu();
	        File root = Environment.getExternalStorageDirectory();
	        String Sub = String.format("LiPoStat Akkudaten %d.%d.%d", c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.MONTH)+1,c.get(Calendar.YEAR));
	        sendFile(this, mail, Sub, "", root + "/akkus.txt");
			break;
		
		// The dialog opens with the radio button for the current key and the direction checkbox
		// preset. Any click stores the choice, closes the dialog and reloads the list in the new
		// order.
		case MENU_SORT:
	        final Dialog dlg = new Dialog(this);
			dlg.setContentView(R.layout.sort_dialog);
			dlg.setTitle("Akkus sortieren nach:");
			RadioButton radio0 = (RadioButton)dlg.findViewById(R.id.radio_0);
			RadioButton radio1 = (RadioButton)dlg.findViewById(R.id.radio_1);
			RadioButton radio2 = (RadioButton)dlg.findViewById(R.id.radio_2);
			RadioButton radio3 = (RadioButton)dlg.findViewById(R.id.radio_3);
			RadioButton radio4 = (RadioButton)dlg.findViewById(R.id.radio_4);
			final CheckBox	dir = (CheckBox)dlg.findViewById(R.id.sortdir);
			radio0.setChecked(accusort==0);
			radio1.setChecked(accusort==1);
			radio2.setChecked(accusort==2);
			radio3.setChecked(accusort==3);
			radio4.setChecked(accusort==4);
			dir.setChecked(accusortdir!=0);
			radio0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accusort = 0;
					dlg.dismiss();
					LoadAccusDB();
					acla.notifyDataSetChanged();
				}
			});

			radio1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accusort = 1;
					dlg.dismiss();
					LoadAccusDB();
					acla.notifyDataSetChanged();
				}
			});

			radio2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accusort = 2;
					dlg.dismiss();
					LoadAccusDB();
					acla.notifyDataSetChanged();
				}
			});

			radio3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accusort = 3;
					dlg.dismiss();
					LoadAccusDB();
					acla.notifyDataSetChanged();
				}
			});

			radio4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accusort = 4;
					dlg.dismiss();
					LoadAccusDB();
					acla.notifyDataSetChanged();
				}
			});

			dir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accusortdir = (dir.isChecked()) ? 1 : 0;
					dlg.dismiss();
					LoadAccusDB();
					acla.notifyDataSetChanged();
				}
			});

	        dlg.show();
			break;
			
		// Restore asks first, because the import empties the database before it reads the file.
		case MENU_RESTORE:
			dialog_message = "Datenbank löschen?";
        	showDialog(DIALOG_DOIMP);
			break;
		
		default:
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes accus in the order shown on screen.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final int accuIndex = info.position;
		
	    switch(item.getItemId()) {
	    // The empty flag is cleared in the list and the database before the charge screen opens,
	    // so it stays cleared even if entering the charge is cancelled.
	    case CTX_CHARGE:
	    	ContentValues vals = new ContentValues();
	    	Accu accu = Accu.GetList(accus, accuIndex);
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			Intent i = new Intent(this, akkuload.class);
			
			accu.empty = 0;
			accu.SetList(accus, accuIndex);
			SQLiteDatabase db = accudb.getWritableDatabase();
			vals.put("empty", 0);
			db.update(ACCU_TABLE_NAME, vals, "ID="+accu.id, null);
			db.close();
            acla.notifyDataSetChanged();
			
			i.putExtra("title", accu.getName());
			i.putExtra("id", accu.id);
			startActivityForResult(i, ACT_CHARGE);
	    	break;

	    // Marks the accu empty in the list and the database; the adapter then shows its row in
	    // red.
	    case CTX_EMPTY:
	    	ContentValues vals2 = new ContentValues();
	    	Accu accu2 = Accu.GetList(accus, accuIndex);
			accu2.empty = 1;
			accu2.SetList(accus, accuIndex);
			SQLiteDatabase db2 = accudb.getWritableDatabase();
			vals2.put("empty", 1);
			db2.update(ACCU_TABLE_NAME, vals2, "ID="+accu2.id, null);
			db2.close();
            acla.notifyDataSetChanged();
	    	break;

	    // removeDialog drops the cached dialog so that onCreateDialog builds a new one with this
	    // accu's name.
	    case CTX_DEL:
	    	Accu accu3 = Accu.GetList(accus, accuIndex);
			lastsel = accuIndex;
			dialog_message = accu3.getName()+"\nlöschen?";
	    	removeDialog(DIALOG_DEL);
	    	showDialog(DIALOG_DEL);
	    	break;
	    	
	    // Builds a QR image for the selected entry; this needs a network connection.
	    case CTX_QR:
	    	Accu accu4 = new Accu();
	    	 
	    	 accu4.Decode(accus.get(accuIndex));
	    	 if(CreateQR(accu4)) {
					toast.setText("QR-Code in der Mediengalerie");
					toast.show();
	    	 }
	    }
	    
	    return true;
	}

	/**
	 * Shares the accus list with the activity, so a change to accus followed by
	 * notifyDataSetChanged shows up in the list.
	 */
	class AccuAdapter extends ArrayAdapter<String> {
		Activity context;

		AccuAdapter(Activity context) {
			super(context, R.layout.listitem, accus);
			this.context = context;
		}

		/**
		 * A new row is inflated on every call and convertView is not used. Each row also runs a
		 * charge-count query through GetAccuLabel.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.listitem, null);
			TextView label = (TextView)row.findViewById(R.id.label);
			Accu accu = new Accu();
			accu.Decode(accus.get(position));
			label.setText(GetAccuLabel(accu));
			if(accu.empty != 0) label.setTextColor(Color.RED);
			return(row);
		}
	}
	
	/**
	 * An unknown id is added as a new list entry and a new database row; a known id opens the
	 * charge screen for that accu.
	 */
	public void ScanAccu(String cs) {
		Accu accu = new Accu();
		 
		if(!accu.Decode(cs)) return;
		 if(AccuExists(accu.id)==false) { 
			// The scanned text itself is appended, not Format output, and it goes at the end
			// whatever the sort order until the next reload.
			accus.add(cs);
			SQLiteDatabase db = accudb.getWritableDatabase();
			accudb.InsertAccu(db, accu);
			db.close();
			if(lastid<=accu.id) lastid=accu.id;
			acla.notifyDataSetChanged();
			toast.setText("Neuen Akku hinzugefügt");
			toast.show();			
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			Intent i = new Intent(this, akkuload.class);
			
			i.putExtra("title", accu.getName());
			i.putExtra("id", accu.id);
			startActivityForResult(i, ACT_CHARGE);
		 }
	}


	/**
	 * Linear search that decodes each entry and returns the index of the first with a matching id;
	 * entries that fail Decode are skipped, and -1 means no match.
	 */
	public int FindAccu(int id) {
		Accu accu = new Accu();
		int cnt = accus.size();
		
		for(int i=0; i<cnt; i++) {
			if(accu.Decode(accus.get(i))) {
				if(accu.id == id) return i;
			}
		}
		return -1;
	}
	
	/**
	 * Checks the database, not the in-memory list, for an accu row with this id.
	 */
	public boolean AccuExists(int id) {
		SQLiteDatabase db = accudb.getReadableDatabase();
		Cursor c = db.query(ACCU_TABLE_NAME, 
			new String[] { "id" }, "id="+id, null, null, null, null);
		int l = c.getCount();
		c.close();
		db.close();
		return (l>0);
	}

	/**
	 * Returns the number of charge rows stored for this accu id.
	 */
	public int GetChargeCount(int id) {
		SQLiteDatabase db = accudb.getReadableDatabase();
		Cursor c = db.query(CHARGE_TABLE_NAME, 
			new String[] { "id" }, "id="+id, null, null, null, null);
		int l = c.getCount();
		c.close();
		db.close();
		return l;
	}
	
	/**
	 * Builds the row label from the name and a cycle count, which adds the stored cyc to the
	 * recorded charges. Example: cyc 10 with 3 charge rows gives "name (13x)"; a total of 0 shows
	 * the name alone.
	 */
	String GetAccuLabel(Accu accu) {
		String cs = accu.getName();

		int i = accu.cyc + GetChargeCount(accu.id);
		if(i>0) cs += " ("+i+"x)";
		return cs;
	}
	
    /**
     * Rebuilds accus from the database. The chosen column sorts first and the others break ties,
     * all in the same direction. lastid only grows here.
     */
    void LoadAccusDB() {
		Accu accu = new Accu();
		String elems[] = { "id,cap,cell,load,manu,cyc,empty" };
		accus.clear();

		SQLiteDatabase db = accudb.getReadableDatabase();
		long l = DatabaseUtils.queryNumEntries(db, ACCU_TABLE_NAME);
		// When the table is empty the query is skipped and the list stays empty.
		if(l>0) {
			String order;

			switch(accusort) {
			case 1:
				if(accusortdir==0) {
					order = "cap ASC,cell ASC,load ASC,manu ASC";
				}
				else {
					order = "cap DESC,cell DESC,load DESC,manu DESC";
				}
				break;
					
			case 2:
				if(accusortdir==0) {
					order = "cell ASC,cap ASC,load ASC,manu ASC";
				}
				else {
					order = "cell DESC,cap DESC,load DESC,manu DESC";
				}
				break;
					
			case 3:
				if(accusortdir==0) {
					order = "load ASC,cap ASC,cell ASC,manu ASC";
				}
				else {
					order = "load DESC,cap DESC,cell DESC,manu DESC";
				}
				break;
				
			case 4:
				if(accusortdir==0) {
					order = "manu ASC,cap ASC,cell ASC,load ASC";
				}
				else {
					order = "manu DESC,cap DESC,cell DESC,load DESC";
				}
				break;
				
			default:
				if(accusortdir==0) {
					order = "id ASC";
				}
				else {
					order = "id DESC";
				}
				break;
			}
			Cursor c = db.query(ACCU_TABLE_NAME, elems, null, null, null, null, order);
			c.moveToFirst();
			// The loop runs for the row count from queryNumEntries, and each row is stored as its
			// Format string.
			for(long i=0; i<l; i++) {
				accu.GetCursor(c);
				accus.add(accu.Format());
				if(lastid<=accu.id) lastid=accu.id;
				c.moveToNext();
			}
			c.close();
		}
		db.close();
     }
    
    /**
     * Reads "LastID=n", "AccuCNT=a", then a accu lines, then "ChargeCNT=c" and c charge lines. If
     * the file is missing, the IOException is logged and the database is untouched. lastid is set
     * from the first line even when a later step stops the import.
     */
    public void ImportAccu() {
		try {
			Accu accu = new Accu();
			Charge chg = new Charge();

			File root = Environment.getExternalStorageDirectory();
			BufferedReader r = new BufferedReader(new FileReader(root + "/akkus.txt"));

			String cs = r.readLine();
			if(cs != null) {
				// The prefix is removed and the rest parsed, for example "LastID=12" gives 12.
				cs = cs.replace("LastID=", "");
				lastid = Integer.parseInt(cs.trim());
				cs = r.readLine();
			}
			else { r.close(); return; }
			SQLiteDatabase db;
			if(cs != null) {
				cs = cs.replace("AccuCNT=","");
				int acnt = Integer.parseInt(cs.trim());
				
				int i;
				db = accudb.getWritableDatabase();
				// Both tables are emptied before the first accu line is read, so from here on a
				// short file leaves a partial database.
				accudb.DeleteAll(db);
				for(i=0; i<acnt; i++) {
					cs = r.readLine();
					// A file that ends early returns here with the tables already emptied and only
					// the lines so far inserted; the reader and database are closed first.
					if(cs != null) {
						// A line that fails Decode is skipped but still counts toward acnt.
						if(accu.Decode(cs.trim())) {
							accudb.InsertAccu(db, accu);
						}
					}
					else { r.close(); db.close(); return; }
				}
				cs = r.readLine();
			}
			else { r.close(); return; }
			// Without a ChargeCNT line the accus stay imported with no charges.
			if(cs != null) {
				cs = cs.replace("ChargeCNT=","");
				int ccnt = Integer.parseInt(cs.trim());
			
				int i;
				for(i=0; i<ccnt; i++) {
					cs = r.readLine();
					if(cs != null) {
						if(chg.Decode(cs.trim())) {
							accudb.InsertCharge(db, chg);
						}
					}
					else { r.close(); db.close(); return; }
				}
				r.close();
				db.close();
			}
			else { r.close(); db.close(); return; }
		} catch (IOException e) {
			Log.e("LiPoStat", "Could not read file " + e.getMessage());
		}
    }
    
    /**
     * Writes the format that ImportAccu reads, with CRLF line endings, over akkus.txt at the root
     * of external storage. Nothing is written if that directory is not writable.
     */
    public void ExportAccu() {
        try {
			Accu accu = new Accu();
			Charge chg = new Charge();
			int lid = 0;

			File root = Environment.getExternalStorageDirectory();
			SQLiteDatabase db = accudb.getReadableDatabase();

			Cursor c = db.query(ACCU_TABLE_NAME, 
				new String[] { "id,cap,cell,load,manu,cyc,empty" }, null, null, null, null, "id");
		
			// Rows are ordered by id, so the last row has the highest id; an empty table writes
			// LastID=0.
			if(c.moveToLast()) {
				lid = c.getInt(0);
			}
            if (root.canWrite()){
                File akkufile = new File(root, "akkus.txt");
                FileWriter writer = new FileWriter(akkufile);
                BufferedWriter out = new BufferedWriter(writer);
                long l = DatabaseUtils.queryNumEntries(db, ACCU_TABLE_NAME);
                out.write("LastID="+lid+"\r\n");
                out.write("AccuCNT="+l+"\r\n");
				c.moveToFirst();
                for(int i=0; i<l; i++) {
                	accu.GetCursor(c);
                	out.write(accu.Format()+"\r\n");
                	c.moveToNext();
                }
                c.close();
                
				// Charges are written in the order the query returns them; ImportAccu does not
				// depend on that order.
				l = DatabaseUtils.queryNumEntries(db, CHARGE_TABLE_NAME);
				out.write("ChargeCNT="+l+"\r\n");
                c = db.query(CHARGE_TABLE_NAME,
					new String[] { "id,charge,millis" }, null, null, null, null, null);
				c.moveToFirst();
                for(int i=0; i<l; i++) {
                	chg.GetCursor(c);
                	out.write(chg.Format()+"\r\n");
                	c.moveToNext();
                }
                c.close();
                out.close();
            }
            else c.close();
            db.close();
        } catch (IOException e) {
            Log.e("LiPoStat", "Could not write file " + e.getMessage());
        } 
      }
    
	/**
	 * Needs a network connection. Downloads a QR image of the accu from the Google Chart API, adds
	 * a label strip under it and saves the result through MediaStore. Returns true only once the
	 * image has been written.
	 */
	public boolean CreateQR(Accu accu) {
		boolean ret = false;

		if(isOnline()==false) {
			ret = false;
			toast.setText("Internetverbindung erforderlich!");
			toast.show();
		}
		else {
			// QR payload is "cap,cell,load,manu,cyc,id"; a scan of this image is fed back through
			// Accu.Decode in ScanAccu and the fast-charge path, so the field order must stay in
			// step with Decode. Example: 2200,3,25,Foo,10,5. The request carries it URL-encoded.
			String t = String.format("%d,%d,%d,%s,%d,%d",accu.cap,
					accu.cell,accu.load,Accu.Escape(accu.manu),accu.cyc,accu.id);
			// The chs parameter asks for a 240x240 image.
			String p = String.format("http://chart.apis.google.com/chart?cht=qr&chl=%s&chs=240x240", Uri.encode(t));
			try {
				InputStream is = (InputStream)new URL(p).getContent();
				Bitmap bm = (new  BitmapDrawable(is)).getBitmap();
				is.close();
				// The new bitmap is 48 px taller: a 240x240 code gives 240x288, and the label is
				// centred with its baseline at y 278, 10 px above the bottom.
				Bitmap nbm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight()+48, bm.getConfig());
				if(nbm==null) ret = false;
				else {
					Canvas cv = new Canvas(nbm);
					Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
					Paint pt = new Paint();
					pt.setARGB(255, 0, 0, 0);
					pt.setTextAlign(Paint.Align.CENTER);
					pt.setTextSize(32.0f);
					pt.setTypeface(Typeface.DEFAULT_BOLD);
				
					// Filling the bitmap white gives the strip below the code a background for the
					// black label text.
					cv.drawColor(Color.WHITE);
					cv.drawBitmap(bm, src, src, null);
					t = String.format("%s [%d]",accu.manu, accu.id);
					cv.drawText(t, nbm.getWidth()/2.0f, nbm.getHeight() - 10.0f, pt);

					// A MediaStore row is inserted first to get a uri to write into, which puts
					// the image in the gallery.
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "qrcode");
					values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
					Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				
					OutputStream outStream;
					try {
						outStream = getContentResolver().openOutputStream(uri);
						nbm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
						outStream.flush();
						outStream.close();
						ret = true;
				    } catch (FileNotFoundException e) {
				        e.printStackTrace();
				    } catch (IOException e) {
				        e.printStackTrace();
				    }
				}
			} catch (Exception e) {
		    	ret = false;
		    }
		}
		return ret;
	}

	
    /**
     * Counts as online when mobile data is connected, or when Wi-Fi is connected or connecting;
     * mobile data that is only connecting counts as offline.
     */
    public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean ret;

	    NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
	    	ret = true;
	    }
	    else {
	    	ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	    	
	    	if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
	    		ret = true;
	    	}
	    	else return (ni != null && ni.getState() == NetworkInfo.State.CONNECTING);
	    }
	    return ret;
    }


    /**
     * Does nothing if the file is missing, for example when ExportAccu could not write. Otherwise
     * a chooser lets the user pick the app that sends it.
     */
    public void sendFile(Context context, String mail, String Subject, String Text, String filename) {
    	File file = new File(filename);
    	if(file.exists()) {
    		Intent sendIntent = new Intent(Intent.ACTION_SEND);
    		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mail});
    		sendIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
    		sendIntent.putExtra(Intent.EXTRA_TEXT, Text);
    		sendIntent.setType("text/csv");
    		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
    		context.startActivity(Intent.createChooser(sendIntent, "Datei senden"));
    	}
    }
   
    private static final String DATABASE_NAME = "akkus.db";
    /**
     * Raising the version runs onUpgrade, which drops all stored data.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String ACCU_TABLE_NAME = "akku";
    private static final String CHARGE_TABLE_NAME = "charge";

    
    /**
     * The accu id is a primary key supplied by the app from a QR code or an import, not generated
     * by SQLite.
     */
    private static final String ACCU_TABLE_CREATE =
        "CREATE TABLE " + ACCU_TABLE_NAME + " (" +
        "id INTEGER PRIMARY KEY, " +
        "cap INTEGER, " +
        "cell INTEGER, " +
        "load INTEGER, " +
        "manu TEXT, " +
        "cyc INTEGER, " +
        "empty INTEGER"+");";
    /**
     * Charge rows get their own autoincrement _id; the id column holds the accu id they belong to,
     * and millis holds epoch milliseconds stored as REAL.
     */
    private static final String CHARGE_TABLE_CREATE =
        "CREATE TABLE " + CHARGE_TABLE_NAME + " (" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "id INTEGER, " +
        "charge INTEGER, " +
        "millis REAL"+
        ");";

    /**
     * Creates both tables the first time the database is opened.
     */
    public class AccuHelper extends SQLiteOpenHelper {
    	AccuHelper(Context context) {
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(ACCU_TABLE_CREATE);
            db.execSQL(CHARGE_TABLE_CREATE);
        }

        /**
         * Drops both tables and recreates them empty, so all accus and charges are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		db.execSQL("DROP TABLE IF EXISTS " + CHARGE_TABLE_NAME);
    		db.execSQL("DROP TABLE IF EXISTS " + ACCU_TABLE_NAME);
    		onCreate(db);
        }

        /**
         * Writes all seven columns. SQLiteDatabase.insert returns the new row id, or -1 on an
         * error such as a duplicate id.
         */
        public long InsertAccu(SQLiteDatabase db, Accu accu) {
			ContentValues vals = new ContentValues();
			
			vals.put("id", accu.id);
			vals.put("cap", accu.cap);
			vals.put("cell", accu.cell);
			vals.put("load", accu.load);
			vals.put("manu", accu.manu);
			vals.put("cyc", accu.cyc);
			vals.put("empty", accu.empty);
			
        	long id = db.insert(ACCU_TABLE_NAME, null, vals);
        	return id;
        }

        /**
         * SQLite assigns the _id; the returned value is that row id, or -1 on error.
         */
        public long InsertCharge(SQLiteDatabase db, Charge chg) {
			ContentValues vals = new ContentValues();
			
			vals.put("id", chg.id);
			vals.put("charge", chg.charge);
			vals.put("millis", chg.millis);
			
        	long id = db.insert(CHARGE_TABLE_NAME, null, vals);
        	return id;
        }
        
        /**
         * Deletes every charge row and then every accu row; the schema stays in place.
         */
        public void DeleteAll(SQLiteDatabase db) {
			db.delete(CHARGE_TABLE_NAME, null, null);
			db.delete(ACCU_TABLE_NAME, null, null);
        }
        
    }

}
