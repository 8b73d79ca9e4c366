package com.evmelix.myipaddresshistory;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensMainScreenWithItsViews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] ids = {R.id.ipAddress, R.id.refresh, R.id.copy, R.id.share, R.id.history};
        for (int id : ids) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
