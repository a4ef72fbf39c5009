/*
 * Callbacks for tapping a channel item and toggling its favourite state.
 */
package com.lanlatia.tv;

import com.lanlatia.tv.models.ChannelsModel;

public interface Clicklistners {
    void click(ChannelsModel item);
    void favrouite(ChannelsModel item, boolean fav);
}
