package com.lanlatia.tv.fragments;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.FreshStores;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.stub.ApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A category's event channels: a tap plays the channel. */
@RunWith(RobolectricTestRunner.class)
public class CommonEventPerCatFragmentTest {

    @Test
    public void tapPlaysTheEventChannel() throws Exception {
        ApiStub api = ApiStub.start();
        FreshStores.reset();
        Stash.put(Constants.SAVEDTOKEN, api.newToken());
        // The category's events as EventsPerCatActivity gets them (Gson over the served JSON).
        ArrayList<ChannelsModel> football = new Gson().fromJson("["
                + "{_id:'ev-derby',name:'Derby Highlights',category:'Football',ID:502,"
                + "streamingLinks:[{_id:'ev-derby-1',name:'Main',token:'lt-ev-derby-1',priority:1}]}]",
                new TypeToken<ArrayList<ChannelsModel>>() {}.getType());

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CommonEventPerCatFragment fragment = new CommonEventPerCatFragment(football);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView grid = fragment.requireView().findViewById(R.id.eventChannelsRecycler);
        LastPlayedFragmentTest.waitFor(() -> grid.getChildCount() == 1);

        grid.getChildAt(0).performClick();
        assertEquals(api.baseUrl() + "live/ev-derby-1.m3u8", LastPlayedFragmentTest.playedUrl(host));
    }
}
