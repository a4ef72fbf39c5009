/*
 * Picks the channels screen by the Stash flag legacy_view, read with a default of true: when set,
 * the tabbed AllChannelsTabedFragment, otherwise the categorized grid, and each gets the same
 * NetworkViewModel.
 */
package com.lanlatia.tv.fragments;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.lanlatia.tv.Stash;
import com.lanlatia.tv.base.NetworkViewModel;

public class AllChannelsFragment{
     static String TAG = "AllChannelsFragmentTAG";
     public static Fragment start(NetworkViewModel nvm){
         if(Stash.getBoolean("legacy_view",true)){
             Log.d(TAG, "run: APP Flow: Legacy View: "+"AllChannelsFragment");
             return new AllChannelsTabedFragment(nvm);
         }else {
             Log.d(TAG, "run: APP Flow: : Categorized View: "+"AllChannelsFragment");
             return new AllChannelsCategorizedFragment(nvm);
         }
     }
}
