/*
 * Checks the static AdvertisementActivity.counter, which resets and loads rewarded ads once a
 * threshold is passed. Loads are counted from log lines under the advertizable-activity tag that
 * start with loadRewardedAd. The log is cleared after launch, so only loads caused by the counter
 * are counted.
 */
package com.lanlatia.tv.base;

import static org.junit.Assert.assertEquals;

import com.lanlatia.tv.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdCounterTest extends AppTest {
    private static long adLoads() {
        return ShadowLog.getLogsForTag("advertizable-activity").stream()
                .filter(l -> l.msg.startsWith("loadRewardedAd")).count();
    }

    @Test
    public void pastThresholdResetsAndWithNoAdReadyLoadsAds() {
        launch(AdvertisementActivity.class, null);
        ShadowLog.clear();

        // Exactly 400000 is kept as is and logs one load.
        AdvertisementActivity.counter.setValue(400000);
        assertEquals(400000, AdvertisementActivity.counter.getValue().intValue());
        assertEquals(1, adLoads());

        // The function form adds 1, giving 400001, which is past the threshold, so the counter
        // resets to 0.
        AdvertisementActivity.counter.setValue(c -> c + 1);
        assertEquals(0, AdvertisementActivity.counter.getValue().intValue());
        // The reset itself loads ads once; with no ad ready the value past 400000 falls through
        // to loading them again.
        assertEquals(3, adLoads());
    }
}
