/*
 * Shows every installed package sorted by app label, lets the user tick the ones that are
 * selected, and stores that selection in an SQLite file named "mydata" in the app's files
 * directory. A background thread builds the package list. On first run it copies the bundled
 * database from the assets and migrates an older serialized list. It then loads the selection and,
 * back on the UI thread, installs the adapter and the click and search listeners. Clicks,
 * select_all and deselect_all edit one shared selection list and raise change_occur. Pressing back
 * then saves the list on a worker thread before the activity finishes.
 */
package torrotra.flashonnotifications;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SelectFlashActiveAppsActivity extends AppCompatActivity  {
	AppsListAdapter adapter;
	ListView listView	;
	/**
	 * Package names in label order, filled once by the background thread and later used to rebuild
	 * the full list after a search is cleared.
	 */
	volatile ArrayList<String> installed_package_namesList ;
	/**
	 * The same list object is handed to the adapter, so edits here show up in the checkboxes after
	 * notifyDataSetChanged.
	 */
	volatile ArrayList<String> selected_apps_packagesArrayList ;
	EditText searchEditText;
	PackageManager packageManager ;
	/**
	 * Set by any edit to the selection and cleared only by a completed save; onBackPressed reads
	 * it to decide whether to save first.
	 */
	volatile   boolean change_occur = false;
	/**
	 * Reused for every search and cleared at the start of each text change.
	 */
	ArrayList<String>search_packages_namesArrayList;
	SharedPreferences sharedPreferences;

	/**
	 * When this preference is true or absent, every installed package counts as selected and the
	 * table is not read.
	 */
	final String DEFAULT_ALL_PREF_KEY = "DEFAULT_ALL_PREF_KEY";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_flash_active_apps);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		listView = findViewById(R.id.listView1);
		installed_package_namesList = new ArrayList<String>();
		selected_apps_packagesArrayList = new ArrayList<String>();

		packageManager = this.getPackageManager();
		search_packages_namesArrayList =  new ArrayList<String>();
		searchEditText = findViewById(R.id.editText2);
		// afterTextChanged uses the adapter, which exists only after the background thread
		// finishes, so typing stays disabled until then.
		searchEditText.setEnabled(false);

		Thread prepare_listThread = new Thread(new Runnable() {
			@Override
			public void run() {


				List<PackageInfo> packageInfosList = packageManager.getInstalledPackages(0 );
				// Keyed by label and then package name, so the list comes out sorted by app name,
				// and two packages with the same label keep an entry each.
				TreeMap<String,String> apps_names_and_packagesTreeMap = new TreeMap<String, String>();//app name and its package name
				for(PackageInfo packageInfo: packageInfosList )
				{
					// For label "Mail" and package "com.a", the key is "Mail\ncom.a", which sorts
					// by label first.
					apps_names_and_packagesTreeMap.put(packageInfo.applicationInfo.loadLabel(packageManager).toString() + "\n" + packageInfo.packageName, packageInfo.packageName);
				}
				for (Map.Entry<String, String> entry: apps_names_and_packagesTreeMap.entrySet()) {

					if (entry.getValue()!=null)
					{
						installed_package_namesList.add(entry.getValue());
					}

				}
				File appFile = getFilesDir();
				File databaseFile = new File( appFile,"mydata" );
				// On first run the file is copied from the assets, and old data is migrated into
				// it.
				if (!databaseFile.exists())
					create_database_file();

				databaseFile = new File( appFile,"mydata" );
				// Defaults to true, so before any save or migration every installed package starts
				// out ticked.
				if (sharedPreferences.getBoolean(DEFAULT_ALL_PREF_KEY,true))
				{
					selected_apps_packagesArrayList.addAll(installed_package_namesList);
				}
				else
				{
					if (databaseFile.exists())
					{
						SQLiteDatabase sqLiteDatabase =  SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
						String[] columnsStrings = new String[]{"pkg"};
						Cursor cursor = sqLiteDatabase.query("apps",columnsStrings,null,null,null,null,null);
						if (cursor!=null)
						{
							int pkg_column_index = cursor.getColumnIndex("pkg");
							while (cursor.moveToNext())
							{
								selected_apps_packagesArrayList.add(cursor.getString(pkg_column_index));
							}
							cursor.close();
						}
						sqLiteDatabase.close();
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter gets a copy of the installed list because adapter.clear()
						// during a search would otherwise empty it; the selection list itself is
						// shared.
						adapter = new AppsListAdapter(SelectFlashActiveAppsActivity.this,R.layout.custum_installed_app_list_layout,new ArrayList<String>(installed_package_namesList),selected_apps_packagesArrayList);
						listView.setAdapter(adapter);
						ProgressBar progressBar = findViewById(R.id.progressBar1);
						progressBar.setVisibility(View.INVISIBLE);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Any click counts as a change, even if a click on and a click off
								// cancel each other out.
								change_occur = true;
								CheckBox checkBox =  view.findViewById(R.id.checkBox1);
								// The visible checkbox state decides the direction: a ticked row
								// is removed from the selection and an unticked row is added.
								if (checkBox.isChecked())
								{
									String clicked_app_pkg_nameString = (String) parent.getItemAtPosition(position);
									selected_apps_packagesArrayList.remove(clicked_app_pkg_nameString);
									checkBox.setChecked(false);
								}
								else
								{
									String clicked_appString = (String) parent.getItemAtPosition(position);
									selected_apps_packagesArrayList.add(clicked_appString);
									checkBox.setChecked(true);

								}

							}
						});




						searchEditText.addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {



							}
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count,
														  int after) {
							}
							@Override
							public void afterTextChanged(Editable s) {
								search_packages_namesArrayList.clear();
								// Both the query and the labels are lowercased with Locale.ROOT,
								// so "MA" matches the label "Mail".
								String search_string = s.toString().toLowerCase(Locale.ROOT);
								if (search_string.length()>0)
								{
									for (String pakage_nameString :installed_package_namesList)
									{
										try {
											// Labels are looked up again for each package on every
											// text change rather than cached.
											String app_nameString = packageManager.getApplicationInfo(pakage_nameString, 0).loadLabel(packageManager).toString().toLowerCase(Locale.ROOT);
											if (app_nameString.contains(search_string))
												search_packages_namesArrayList.add(pakage_nameString);

										} catch (PackageManager.NameNotFoundException e) {
											e.printStackTrace();
										}
									}
									adapter.clear();
									adapter.addAll(search_packages_namesArrayList);
									adapter.notifyDataSetChanged();
								}
								else
								{
									// An empty query restores the full installed list.
									adapter.clear();
									adapter.addAll(installed_package_namesList);
									adapter.notifyDataSetChanged();
								}

							}
						});
						searchEditText.setEnabled(true);
					}
				});
			}
		});

		prepare_listThread.start();
	}
	/**
	 * Replaces the whole "apps" table with the current selection. Callers run it off the UI
	 * thread. If "mydata" is missing, nothing is written and change_occur stays true.
	 */
	public void OnSaveChanges(  )
	{
		try {
			File appFile = getFilesDir();
			File databaseFile = new File( appFile,"mydata" );
			if (databaseFile.exists())
			{
				SQLiteDatabase sqLiteDatabase =  SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
				// Every row is deleted before the current list is reinserted, so unticked packages
				// disappear from the table.
				sqLiteDatabase.delete("apps",null,null);
				ContentValues values = new ContentValues();
				for ( String pkg_name_string : selected_apps_packagesArrayList )
				{
					try
					{
						values.clear();
						values.put("pkg",pkg_name_string);
						// A failed insert is logged and the loop continues with the next package.
						sqLiteDatabase.insert("apps",null,values);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
				sqLiteDatabase.close();
				change_occur = false;
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Stored false so the next opening reads the table instead of selecting every app.
				editor.putBoolean(DEFAULT_ALL_PREF_KEY,false);
				editor.apply();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	public void select_all(View v)
	{
		// Before loading finishes, the installed list is still incomplete, so the call does
		// nothing.
		if (adapter!=null)
		{
			selected_apps_packagesArrayList.clear();
			selected_apps_packagesArrayList.addAll(installed_package_namesList);
			adapter.notifyDataSetChanged();
			change_occur = true;
		}
	}
	public void deselect_all(View v)
	{
		if (adapter!=null)
		{
			selected_apps_packagesArrayList.clear();
			adapter.notifyDataSetChanged();
			change_occur = true;
		}
	}

	@Override
	public void onBackPressed() {

		if (change_occur)
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			// Not cancelable, so the user cannot dismiss the dialog before the save ends.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.saving));
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Saving runs off the UI thread; finish is posted back to the UI thread only
					// after OnSaveChanges returns.
					OnSaveChanges();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								progressDialog.dismiss();
							}catch (Exception e )
							{
								e.printStackTrace();
							}
							// finish is used instead of super.onBackPressed, because this code
							// runs later from a Runnable.
							finish();
						}
					});

				}
			});
			progressDialog.show();
			thread.start();
		}
		else
		{
			super.onBackPressed();
		}

	}

	/**
	 * Copies the bundled "mydata" asset byte by byte into the files directory, then migrates the
	 * older serialized data into it.
	 */
	private void create_database_file()
	{
		File databaseFile = new File(getFilesDir(), "mydata");
		try {


			int read_byte;
			// Both streams are closed whether or not the copy completes.
			try (InputStream inputStream = getAssets().open("mydata");
				 FileOutputStream fileOutputStream = new FileOutputStream(databaseFile)) {
				BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
				// read returns -1 at the end of the stream, which ends the copy.
				while ((read_byte = bufferedInputStream.read()) != -1) {
					bufferedOutputStream.write(read_byte);
				}
				bufferedOutputStream.flush();
				bufferedInputStream.close();
				bufferedOutputStream.close();
			}
			// migrate old saved data to the new database file
			copy_old_version_data_to_the_new_database();
		} catch (Exception e)
		{
			// A copy cut short leaves no truncated file, so the next opening copies again.
			databaseFile.delete();
			e.printStackTrace();
		}

	}
	/**
	 * Reads an ArrayList of package names serialized into appData/reading_apps and writes it into
	 * the new table.
	 */
	private void copy_old_version_data_to_the_new_database(){
		try {
			File appData_directoryFile = getDir("appData", Context.MODE_PRIVATE);
			File serialized_package_namesFile = new File(appData_directoryFile,"reading_apps");
			// The file is closed even when its content cannot be read.
			try (FileInputStream fileInputStream  = new FileInputStream (serialized_package_namesFile)) {

				if (serialized_package_namesFile.exists())
				{

					BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
					ObjectInputStream objectInput = new ObjectInputStream(bufferedInputStream);

					ArrayList<String> old_selected_packagesArrayList = (ArrayList<String>) objectInput.readObject();
					objectInput.close();
					SaveOldDataToNewDatabase(old_selected_packagesArrayList);

					// The old file is deleted only after the data has been written, so it is not
					// migrated again on a later run.
					serialized_package_namesFile.delete();
				}
			}
		} catch (Exception e )
		{
			e.printStackTrace();
		}
	}
	/**
	 * Works like OnSaveChanges, but for the given list, and it leaves change_occur untouched.
	 */
	private void SaveOldDataToNewDatabase(ArrayList<String> old_selected_packagesArrayList){

		try {
			File appFile = getFilesDir();
			File databaseFile = new File( appFile,"mydata" );
			if (databaseFile.exists())
			{
				SQLiteDatabase sqLiteDatabase =  SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
				// Clears the rows that came with the bundled asset, so the table holds only the
				// migrated packages.
				sqLiteDatabase.delete("apps",null,null);
				ContentValues values = new ContentValues();
				for ( String pkg_name_string : old_selected_packagesArrayList )
				{
					try
					{
						values.clear();
						values.put("pkg",pkg_name_string);
						sqLiteDatabase.insert("apps",null,values);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
				sqLiteDatabase.close();
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Set false so the migrated selection is loaded instead of the default of all
				// apps.
				editor.putBoolean(DEFAULT_ALL_PREF_KEY,false);
				editor.apply();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}


}
