package com.lanlatia.tv.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.Constants;
import com.lanlatia.tv.FreshStores;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.activities.EventsPerCatActivity;
import com.lanlatia.tv.stub.ApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An event category's screen shows its served event channels; a tap plays one. */
@RunWith(RobolectricTestRunner.class)
public class CommonEventPerCatFragmentTest {

    @Test
    public void tapPlaysTheEventChannel() throws Exception {
        ApiStub api = ApiStub.start();
        FreshStores.reset();
        Stash.put(Constants.SAVEDTOKEN, api.newToken());
        FragmentActivity grid = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventsPerCatActivity.start(grid, "Football");
        EventsPerCatActivity screen = Robolectric.buildActivity(EventsPerCatActivity.class,
                shadowOf(grid).getNextStartedActivity()).setup().get();

        LastPlayedFragmentTest.waitFor(() -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f instanceof CommonEventPerCatFragment && f.getView() != null
                    && ((RecyclerView) f.requireView().findViewById(R.id.eventChannelsRecycler)).getChildCount() == 2;
        });
        RecyclerView channels = screen.findViewById(R.id.eventChannelsRecycler);
        TextView second = channels.getChildAt(1).findViewById(R.id.name);
        assertEquals("Derby Highlights", second.getText().toString());

        channels.getChildAt(1).performClick();
        assertEquals(api.baseUrl() + "live/ev-derby-1.m3u8", LastPlayedFragmentTest.playedUrl(screen));
    }
}
