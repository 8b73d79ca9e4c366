/*
 * Looks up the device's public IP address on a background thread by asking a list of plain-text
 * services in turn. Each result is appended with a timestamp to a newline-separated history string
 * in private preferences, and then shown on the main screen. The refresh button repeats the
 * lookup. Other buttons copy the current address, share it through a chooser, or open the history
 * list. The ip field is written by the worker thread and read by the UI runnable and the button
 * handlers.
 */
package com.evmelix.myipaddresshistory;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    OkHttpClient client = new OkHttpClient();
    /**
     * Holds the most recent address, trimmed. It is null until a lookup finishes, and again
     * whenever every service fails.
     */
    String ip = null;
    SharedPreferences dataStore;
    SharedPreferences.Editor dataStoreEditor;
    /**
     * Copies ip into the address label. It is posted to the UI thread because views may only be
     * touched there.
     */
    Runnable uiBuilder;
    // Services that answer with the caller's public IP as plain text, tried in order
    static List<String> services = new ArrayList<String>();
    static {
        services.add("http://icanhazip.com");
        services.add("http://checkip.amazonaws.com");
        services.add("http://myip.dnsomatic.com");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses the same store and key that the history screen reads, so both sides must keep the
        // "<millis>,<ip>" line format.
        dataStore = getApplicationContext().getSharedPreferences("myIpHistory", MODE_PRIVATE);
        dataStoreEditor = dataStore.edit();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final TextView textViewToChange = (TextView) findViewById(R.id.ipAddress);
        // This must be assigned before the first updateIp call, because the worker thread posts
        // this runnable when it finishes.
        uiBuilder = new Runnable() {
            @Override
            public void run() {
                textViewToChange.setText(ip);
            }
        };
        updateIp();
        final Button refresh = (Button) findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateIp();
            }
        });
        final MainActivity activity = this;
        final Button copy = (Button) findViewById(R.id.copy);
        copy.setOnClickListener(new View.OnClickListener() {
            @TargetApi(11)
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(ip, ip);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "Copied IP " + ip, Toast.LENGTH_SHORT).show();
            }
        });

        final Button share = (Button) findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "My IP : " + ip);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "My IP : " + ip);
                    startActivity(Intent.createChooser(shareIntent, "My IP : " + ip));
                } catch (Exception e){}
            }
        });

        final Button history = (Button) findViewById(R.id.history);
        history.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(activity, HistoryActivity.class);
                startActivity(intent);
            }
        });
    }

    private void updateIp() {
        // The network calls block, so they run on a separate thread. Each call to this method
        // starts a new one.
        new Thread(new Runnable() {
            public void run() {
                ip = getIp();
                if(ip != null){
                    ip = ip.trim();
                }
                // Locking on the shared preferences object serialises the read-append-write, so
                // concurrent lookups in this class cannot drop each other's entry.
                synchronized (dataStore) {
                    Long time = System.currentTimeMillis();
                    // The first record is written without a leading newline and later ones are
                    // prefixed with one, so "A" becomes "A\nB".
                    if (!dataStore.contains("history")) {
                        dataStoreEditor.putString("history",time + "," + ip);
                        dataStoreEditor.commit();
                    } else {
                        String existingContent = dataStore.getString("history", "");
                        existingContent = existingContent + "\n" + time
                                + "," + ip;
                        dataStoreEditor.putString("history", existingContent);
                        dataStoreEditor.commit();
                    }
                }
                runOnUiThread(uiBuilder);
            }
        }).start();
    }

    /**
     * Returns the first non-empty body from the services, in listed order. Returns null if each
     * one fails or answers empty.
     */
    private String getIp(){
        String ip = null;

        for(String service : services){
            String response = getResponse(service);
            if (response != null && !response.isEmpty()) {
                ip = response;
                break;
            }
        }
        return ip;
    }

    /**
     * Performs a blocking GET and returns the body text only for a successful status. Any
     * exception yields null.
     */
    String getResponse(String url){
            String s = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

                Response response = client.newCall(request).execute();

            // string() also closes the body, so the body is read even when the status is rejected
            // afterwards.
            s = response.body()
                    .string();
            if (!response.isSuccessful()) {
                s = null;
            }

        } catch (Exception e) {

        }
        return s;
    }
}
