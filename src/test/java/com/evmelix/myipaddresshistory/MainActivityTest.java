/*
 * Robolectric tests that launch MainActivity and HistoryActivity against a loopback HTTP server
 * (PublicIpService), reached through the http.proxyHost and http.proxyPort system properties. They
 * check the screen's views, the shown IP, the "history" preference of newline-separated
 * "millis,ip" records, the clipboard, the toast and the intents that are started. Lookups finish
 * asynchronously, so tests poll the preferences through awaitRecords before they assert.
 */
package com.evmelix.myipaddresshistory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PublicIpService service;
    private SharedPreferences prefs;
    /**
     * Captured when the test instance is built, so stopService can undo the UTC default set in
     * historyButtonOpensListOfStoredLookups.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startService() throws Exception {
        service = new PublicIpService();
        // The server replies with the caller's address, so every lookup routed through this proxy
        // yields 127.0.0.1.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myIpHistory", 0);
    }

    @After
    public void stopService() {
        // Cleared before the server stops so that no later test sends requests to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        service.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Polls up to 200 times at 50 ms (about 10 s), then asserts exactly count records. The
     * contains check matters because "".split("\n") gives one empty element, so a missing key
     * would otherwise count as one record.
     */
    private String[] awaitRecords(int count) throws InterruptedException {
        for (int i = 0; i < 200 && (!prefs.contains("history")
                || prefs.getString("history", "").split("\n").length < count); i++) {
            Thread.sleep(50);
        }
        String[] records = prefs.getString("history", "").split("\n");
        assertEquals(count, records.length);
        return records;
    }

    private MainActivity launchAndLookUp() throws InterruptedException {
        // setup() drives the activity through create, start and resume, which starts the first
        // lookup; awaitRecords(1) then blocks until it is stored.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitRecords(1);
        return activity;
    }

    @Test
    public void startOpensMainScreenWithItsViews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] ids = {R.id.ipAddress, R.id.refresh, R.id.copy, R.id.share, R.id.history};
        for (int id : ids) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void lookupShowsAndStoresIpAndRefreshAppends() throws Exception {
        MainActivity activity = launchAndLookUp();
        TextView ipAddress = (TextView) activity.findViewById(R.id.ipAddress);
        // Idling the main looper on each pass runs the UI updates posted after the lookup, which
        // set the TextView.
        for (int i = 0; i < 200 && !"127.0.0.1".contentEquals(ipAddress.getText()); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("127.0.0.1", ipAddress.getText().toString());
        assertTrue(awaitRecords(1)[0].matches("\\d+,127\\.0\\.0\\.1"));

        // A refresh adds a second record rather than replacing the first.
        activity.findViewById(R.id.refresh).performClick();
        String[] records = awaitRecords(2);
        assertTrue(records[1].matches("\\d+,127\\.0\\.0\\.1"));
    }

    @Test
    public void everyServiceFailingStoresNull() throws Exception {
        // Binding port 0 and closing the socket leaves a free port with no listener, so the proxy
        // connection is refused.
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(unused.getLocalPort()));
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(awaitRecords(1)[0].matches("\\d+,null"));
        // A 500 status still sends a body with the address, yet the stored record must still read
        // null.
        service.status = 500;
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(awaitRecords(2)[1].matches("\\d+,null"));
    }

    @Test
    public void copyPutsIpOnClipboard() throws Exception {
        MainActivity activity = launchAndLookUp();
        activity.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("127.0.0.1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied IP 127.0.0.1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersIpThroughChooser() throws Exception {
        MainActivity activity = launchAndLookUp();
        activity.findViewById(R.id.share).performClick();
        // The share click starts a chooser whose EXTRA_INTENT carries the ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("My IP : 127.0.0.1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My IP : 127.0.0.1", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void historyButtonOpensListOfStoredLookups() throws Exception {
        MainActivity activity = launchAndLookUp();
        activity.findViewById(R.id.history).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());

        // With the preferences cleared, the list must have zero rows rather than fail.
        prefs.edit().clear().commit();
        HistoryActivity empty = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        assertEquals(0, ((ListView) empty.findViewById(R.id.historyList)).getAdapter().getCount());

        // UTC fixes the formatted dates: 0 ms is 1970-01-01 00:00:00, and 86400000 ms (one day) is
        // 1970-01-02 00:00:00.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        prefs.edit().putString("history", "0,192.0.2.1\n86400000,192.0.2.2").commit();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ListView list = (ListView) history.findViewById(R.id.historyList);
        assertEquals(2, list.getAdapter().getCount());
        // Rows keep the stored order and are formatted as "date - ip".
        assertEquals("1970-01-01 00:00:00 - 192.0.2.1", list.getAdapter().getItem(0));
        assertEquals("1970-01-02 00:00:00 - 192.0.2.2", list.getAdapter().getItem(1));
    }
}
