/*
 * Reads the saved IP history from private preferences, turns each stored line into a readable
 * timestamp and address, and shows the results in a simple list.
 */
package com.evmelix.myipaddresshistory;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // Each record is stored as "<millis>,<ip>" on its own line
        String[] records = getApplicationContext().getSharedPreferences("myIpHistory", MODE_PRIVATE).getString("history","").split("\n");
        List<String> transformedRecords = new ArrayList<String>();
        for(String rcd : records) {
            // Splitting an empty history gives one empty string, so blank entries are skipped
            // rather than parsed.
            if (rcd.isEmpty()) {
                continue;
            }
            String[] data = rcd.split(",");
            // The first field is epoch milliseconds, formatted in the device's default time zone
            // with 24-hour hours.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(data[0])));
            String transformedRecord = date + " - " + data[1];
            transformedRecords.add(transformedRecord);
        }
        ListView lv = (ListView) findViewById(R.id.historyList);
        lv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, transformedRecords.toArray(new String[transformedRecords.size()])));
    }
}
