/*
 * Lets the user view, search, add and delete the phone numbers kept in the "sms_numbers" table of
 * the app's "mydata" SQLite file. onCreate starts a background thread that reads every stored
 * number, puts a contact display name before it when the contacts provider finds one, sorts the
 * entries and posts the adapter to the main thread through the Handler.
 * Flash_active_numbersArrayList holds the full list while the adapter shows the current view, so
 * each add or delete updates the database, that list and the adapter together. Search and the add
 * menu item stay disabled until that post runs; if the database file is absent nothing is loaded
 * and both stay disabled.
 */
package torrotra.flashonnotifications;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Select_SMS_FlashingNumbers extends AppCompatActivity
{
    /**
     * Path of the database that the load and delete code open; add_number_to_database builds its
     * own File for the same path.
     */
    File databaseFile;
    Handler handler;
    /**
     * The first list is the full set of entries, created by the background load; the second is
     * scratch space for filter results and is cleared on each text change.
     */
    ArrayList<String> Flash_active_numbersArrayList, search_numbersArrayList;
    /**
     * Volatile because the background thread assigns it and the main thread reads it; it stays
     * null until the load finishes, which onCreateOptionsMenu checks.
     */
    volatile ArrayAdapter<String> adapter;
    ListView listView;
    ProgressBar progressBar;
    EditText searchEditText;
    String table_name_string = "sms_numbers";
    final String column_name_string = "numbers";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selected_numbers_layout);
        handler = new Handler();
        listView = findViewById(R.id.listView1);
        progressBar = findViewById(R.id.progressBar1);
        File appFile = getFilesDir();
        databaseFile = new File(appFile, "mydata");
        search_numbersArrayList = new ArrayList<>();
        searchEditText = findViewById(R.id.editText3);
        // Disabled so no filtering can run before the load has created the full list and the
        // adapter.
        searchEditText.setEnabled(false);
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An entry is either a bare number or "name\nnumber", as built by the load thread.
                String text_selected = (String) parent.getItemAtPosition(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(Select_SMS_FlashingNumbers.this);
                builder.setTitle(R.string.delete);
                String message_string = getResources().getString(R.string.do_you_want_to_delete) + " " + text_selected;
                builder.setMessage(message_string);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //JUST IN CASE THE USER CLICKED AN ITEM THAT HAS NAME WITH IT
                        String numberString;
                        // For "Name\n5551234" the last newline is at index 4, so the number is
                        // "5551234"; a bare "5551234" gives -1 and is used whole.
                        int index_of_last_enter = text_selected.lastIndexOf("\n");
                        if (index_of_last_enter != -1)
                        {
                            numberString = text_selected.substring(index_of_last_enter + 1);
                        }
                        else
                        {
                            numberString = text_selected;
                        }
                        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                        // The parameterised clause deletes every row whose stored string equals
                        // the number exactly.
                        sqLiteDatabase.delete(table_name_string, column_name_string + " = ?", new String[]{numberString});
                        sqLiteDatabase.close();
                        // Removing from both the adapter and the full list keeps a later empty
                        // search from bringing the entry back.
                        adapter.remove(text_selected);
                        Flash_active_numbersArrayList.remove(text_selected);
                    }
                });
                builder.show();
            }
        });
        // Runs the database query and one contacts lookup per row away from the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With no database file the thread ends, leaving the progress bar shown and search
                // disabled.
                if (databaseFile.exists()) {
                    SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    String[] columnsStrings = {column_name_string};
                    // No selection and no ordering, so every row comes back in storage order;
                    // sorting happens after the loop.
                    Cursor cursor = sqLiteDatabase.query(table_name_string, columnsStrings, null, null, null, null, null);
                    int number_column_index = cursor.getColumnIndex(column_name_string);
                    Flash_active_numbersArrayList = new ArrayList<>();
                    while (cursor.moveToNext())
                    {
                        String numberString =  cursor.getString(number_column_index);
                        String name_of_the_numberString = get_name_of_the_number(numberString);
                        String final_string_name_and_numberString;
                        // An empty name from the lookup means no contact matched, so only the
                        // number is shown.
                        if (name_of_the_numberString.isEmpty())
                        {
                            final_string_name_and_numberString = numberString;
                        }
                        else
                        {
                            final_string_name_and_numberString = name_of_the_numberString + "\n" + numberString;
                        }
                        Flash_active_numbersArrayList.add(final_string_name_and_numberString);
                    }
                    cursor.close();
                    sqLiteDatabase.close();
                    // Sorts on the shown string, so named entries sort by name and bare ones by
                    // their digits, ignoring case.
                    Collections.sort(Flash_active_numbersArrayList, String.CASE_INSENSITIVE_ORDER);
                    // The adapter gets a copy because the search code calls clear on it, and
                    // clearing the list it wraps must not empty the full list.
                    adapter = new ArrayAdapter<>(Select_SMS_FlashingNumbers.this, R.layout.list_text_view, new ArrayList<>(Flash_active_numbersArrayList));
                    // The Handler was created in onCreate on the main thread, so the posted view
                    // changes run there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            listView.setAdapter(adapter);
                            searchEditText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    search_numbersArrayList.clear();
                                    // Both the query and each entry are lowercased with
                                    // Locale.ROOT, so matching ignores case the same way on every
                                    // device locale.
                                    String search_string = s.toString().toLowerCase(Locale.ROOT);
                                    //keep the entries that contain the search text and show them in the listview adapter
                                    if (search_string.length() > 0) {
                                        for (String nameString : Flash_active_numbersArrayList) {
                                            try {
                                                if (nameString.toLowerCase(Locale.ROOT).contains(search_string)) {
                                                    search_numbersArrayList.add(nameString);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Replaces what the list shows with the matching entries
                                        // only.
                                        adapter.clear();
                                        adapter.addAll(search_numbersArrayList);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty search shows the full list again; entries added
                                        // after the load appear at its end, not in sorted order.
                                        adapter.clear();
                                        adapter.addAll(Flash_active_numbersArrayList);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            searchEditText.setEnabled(true);
                            // Makes onCreateOptionsMenu run again so the add item is enabled now
                            // that the adapter exists.
                            invalidateOptionsMenu();
                            // Setting the same text fires the new watcher, so any text already in
                            // the field before the watcher was attached is applied as a filter.
                            String saved_editText_text = searchEditText.getText().toString();
                            if (!(saved_editText_text.isEmpty())) {
                                searchEditText.setText(saved_editText_text);
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selected_numbers_menu, menu);
        // Like search, adding waits for the background load, whose lists it adds to.
        menu.findItem(R.id.add_item1).setEnabled(adapter != null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Both cases fall through to the superclass call after handling.
        switch (item.getItemId())
        {
            case R.id.add_item1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.add_Number);
                builder.setIcon(android.R.drawable.ic_input_add);
                // The dialog item index picks the source: 0 the contact picker with request code
                // 1, 1 the call log screen with request code 2, and 2 a typed entry;
                // onActivityResult matches these codes.
                builder.setItems(R.array.add_selected_number_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)
                        {
                            Intent contactIntent = new Intent(Intent.ACTION_PICK);
                            // Restricting the pick to phone entries makes the returned URI point
                            // at a row with a NUMBER column.
                            contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                            startActivityForResult(contactIntent, 1);
                        }
                        if (which == 1)
                        {
                            Intent call_logIntent = new Intent(Select_SMS_FlashingNumbers.this, ShowCallLogActivity.class);
                            // onActivityResult reads the chosen number from this activity's
                            // "number" extra.
                            startActivityForResult(call_logIntent, 2);
                        }
                        if (which == 2)
                        {
                            final AlertDialog.Builder enter_numberBuilder = new AlertDialog.Builder(Select_SMS_FlashingNumbers.this);
                            enter_numberBuilder.setTitle(R.string.add_Number);
                            final EditText editText = new EditText(Select_SMS_FlashingNumbers.this);
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
                            enter_numberBuilder.setView(editText);
                            enter_numberBuilder.setNegativeButton(R.string.cancel, null);
                            enter_numberBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The length test runs first, so an empty field never opens
                                    // the database; typed text is stored as entered, without the
                                    // stripping applied to contact picks.
                                    if ((editText.getText().toString().length() > 0) && (add_number_to_database(editText.getText().toString())))
                                    {
                                        final String new_added_number = editText.getText().toString();
                                        // The new number goes to the end of both lists and into
                                        // the adapter even while a filter is active, so it shows
                                        // until the search text changes.
                                        Flash_active_numbersArrayList.add(new_added_number);
                                        adapter.add(new_added_number);
                                    }
                                }
                            });
                            enter_numberBuilder.show();
                        }
                    }
                });
                builder.show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when the input is non-empty, the database file exists and no row already
     * holds that exact string, showing a toast for a saved or duplicate number; "555 1234" and
     * "5551234" count as different numbers. An absent file returns false without a toast.
     */
    private boolean add_number_to_database(String phone_numberString)
    {
        boolean number_added = false;
        if ((phone_numberString != null) && (!phone_numberString.isEmpty())) {
            File appFile = getFilesDir();
            File databaseFile = new File(appFile, "mydata");
            if (databaseFile.exists()) {
                SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                String[] cloumnsStrings = {column_name_string};
                // Looks for an existing row with the same string through a bound argument.
                Cursor cursor = sqLiteDatabase.query(table_name_string, cloumnsStrings, column_name_string + " = ?", new String[]{phone_numberString}, null, null, null);
                // Any matching row means the number is already stored, so nothing is inserted.
                if (cursor.moveToFirst()) {
                    Toast.makeText(this, getResources().getString(R.string.repeated_number_addition_failed), Toast.LENGTH_LONG).show();
                } else {
                    //fill new sms values and put into database
                    ContentValues values = new ContentValues();
                    values.put(column_name_string, phone_numberString);
                    sqLiteDatabase.insert(table_name_string, null, values);
                    Toast.makeText(this, getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
                    number_added = true;
                }
                cursor.close();
                sqLiteDatabase.close();
            }
        }
        return number_added;
    }
    /**
     * Looks the number up through the contacts PhoneLookup filter URI and returns the first
     * match's display name, or "" when there is no match, the cursor is null, the name is null or
     * the query throws.
     */
    private String get_name_of_the_number(String phone_number_String)
    {
        String contact_name = "";
        try {
            ContentResolver contentResolver = getContentResolver();
            Uri searchUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone_number_String);
            Cursor cursor = contentResolver.query(searchUri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext())
                {
                    contact_name = (cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                }
                cursor.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // A null display name is turned into "" so callers can test isEmpty without a null check.
        if (contact_name == null) {
            contact_name = "";
        }
        return contact_name;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns nothing here.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 1)
            {
                Uri contact_uri = data.getData();
                Cursor cursor = getContentResolver().query(contact_uri, null, null, null, null);
                String selected_number = "";
                if (cursor != null) {
                    // If several rows come back, the last one's number is kept; with no rows it
                    // stays "", which add_number_to_database rejects.
                    while (cursor.moveToNext()) {
                        selected_number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    cursor.close();
                }
                // Strips formatting characters one kind at a time: "(555) 123-4567" loses its
                // spaces to give "(555)123-4567", then its dash to give "(555)1234567", then its
                // brackets to give "5551234567"; a leading "+" is kept.
                if (selected_number.contains(" "))
                {
                    selected_number = selected_number.replace(" ", "");
                }
                if (selected_number.contains("-"))
                {
                    selected_number = selected_number.replace("-", "");
                }
                if (selected_number.contains("("))
                {
                    selected_number = selected_number.replace("(", "");
                }
                if (selected_number.contains(")"))
                {
                    selected_number = selected_number.replace(")", "");
                }
                // Only a number that was actually inserted is added to the lists, so duplicates
                // stay out of the view as well.
                if (add_number_to_database(selected_number))
                {
                    Flash_active_numbersArrayList.add(selected_number);
                    adapter.add(selected_number);
                }
            }
            if (requestCode == 2)
            {
                // The call log number is used as returned, without stripping, and a missing extra
                // gives null, which add_number_to_database rejects.
                String selected_number = data.getStringExtra("number");
                {
                    if (add_number_to_database(selected_number))
                    {
                        Flash_active_numbersArrayList.add(selected_number);
                        adapter.add(selected_number);
                    }
                }
            }
        }
    }
}
