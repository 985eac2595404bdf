/*
 * Keeps the push channels a user subscribed to: the constructor loads them from SharedPreferences
 * named by the app id. Each subscribe or unsubscribe changes the list, sends a OneSignal tag of
 * true or false, saves the list as JSON under channels and notifies the one listener.
 */
package com.jalvora.id_638564403804898758.application.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.onesignal.OneSignal;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PushChannelHelper{

    private SharedPreferences prefs;
    private ArrayList<String> subscribedChannels;
    private Gson gson;
    private OnSubscriptionChanged mCallback;

    public PushChannelHelper(Context context, String appID){
        this.prefs = context.getSharedPreferences(appID, Context.MODE_PRIVATE);
        String channelsSerialized = prefs.getString("channels", null);
        this.gson = new GsonBuilder().create();
        if(channelsSerialized == null){
            subscribedChannels = new ArrayList<>();
        } else {
            // TypeToken keeps the List<String> element type that erasure would drop, so Gson
            // builds a list of strings.
            Type listType = new TypeToken<List<String>>() {}.getType();
            subscribedChannels = gson.fromJson(channelsSerialized, listType);
        }
    }

    private void writeData(){
        String channelsSerialized = this.gson.toJson(this.subscribedChannels);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("channels", channelsSerialized);
        editor.apply();
        if(mCallback !=null) {
            mCallback.OnChannelSubscriptionListener(subscribedChannels);
        }
    }

    public void setSubscriptionChangedListener(OnSubscriptionChanged onSubscriptionChangedListener){
        this.mCallback = onSubscriptionChangedListener;
    }

    /**
     * Returns the live list, not a copy, so edits by callers change it without being saved.
     */
    public List<String> getChannelList(){
        return this.subscribedChannels;
    }

    public void subscribeToChannel(String channelID){
        // There is no duplicate check: subscribing twice stores the id twice, and remove then
        // takes out only the first.
        this.subscribedChannels.add(channelID);
        OneSignal.sendTag(channelID, "true");
        writeData();
    }

    public void unsubscribeFromChannel(String channelID){
        this.subscribedChannels.remove(channelID);
        OneSignal.sendTag(channelID, "false");
        writeData();
    }

    public interface OnSubscriptionChanged{
        void OnChannelSubscriptionListener(ArrayList<String> subscribedChannels);
    }
}
