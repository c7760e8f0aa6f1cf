/*
 * Builds a bare ListView as the whole screen and fills it once in onCreate from a call log query.
 * The item click listener then sets the result and finishes. The list the adapter shows is the
 * same object the listener reads on a tap, so a position always maps to the number shown there.
 */
package torrotra.flashonnotifications;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the numbers of the phone's call log, newest first and each once, and returns the tapped
 * one under the "number" extra. Back returns nothing.
 */
public class ShowCallLogActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        final ArrayList<String> numbersArrayList = new ArrayList<>();
        // Sorting by date descending puts the newest call first, so the first copy kept of a
        // repeated number is its newest.
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER}, null, null, CallLog.Calls.DATE + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String numberString = cursor.getString(0);
                // Skips empty numbers and numbers already listed: for a log of 555, 777, 555 the
                // list is 555, 777.
                if (numberString != null && !numberString.isEmpty() && !numbersArrayList.contains(numberString))
                    numbersArrayList.add(numberString);
            }
            cursor.close();
        }
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.list_text_view, numbersArrayList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("number", numbersArrayList.get(position)));
                finish();
            }
        });
    }
}
