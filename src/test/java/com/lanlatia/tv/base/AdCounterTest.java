package com.lanlatia.tv.base;

import static org.junit.Assert.assertEquals;

import com.lanlatia.tv.stub.ApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdCounterTest {
    private static long adLoads() {
        return ShadowLog.getLogsForTag("advertizable-activity").stream()
                .filter(l -> l.msg.startsWith("showReAd")).count();
    }

    @Test
    public void pastThresholdResetsAndWithNoAdReadyLoadsAds() {
        ApiStub.start();
        Robolectric.buildActivity(AdvertisementActivity.class).setup();
        ShadowLog.clear();

        AdvertisementActivity.counter.setValue(400000);
        assertEquals(400000, AdvertisementActivity.counter.getValue().intValue());
        assertEquals(1, adLoads());

        AdvertisementActivity.counter.setValue(c -> c + 1);
        assertEquals(0, AdvertisementActivity.counter.getValue().intValue());
        // The reset itself loads ads once; with no ad ready the value past 400000 falls through
        // to loading them again.
        assertEquals(3, adLoads());
    }
}
