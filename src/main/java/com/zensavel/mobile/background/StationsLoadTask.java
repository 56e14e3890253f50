/*
 * Loads the bundled station list from an asset in the background and stores the notifications
 * carried by the initial flags. Then, on the main thread, it publishes the stations on the shared
 * app instance and appends any stations the flags add. Without flags, no notifications are stored
 * and no stations are appended.
 */
package com.zensavel.mobile.background;

import android.content.Context;
import android.os.AsyncTask;

import com.zensavel.mobile.AbhiBus;
import com.zensavel.mobile.datamodel.ABInitialFlagsModel;
import com.zensavel.mobile.datamodel.ABNotification;
import com.zensavel.mobile.datamodel.AbStationsResponse;
import com.zensavel.mobile.utils.AppHelper;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StationsLoadTask extends AsyncTask<String, Object, AbStationsResponse> {

    private final Context context;
    private final ABInitialFlagsModel flags;
    /**
     * Filled from the flags in saveNotifications and used only there.
     */
    private ArrayList<ABNotification> notifications;

    public StationsLoadTask(Context context, ABInitialFlagsModel pFlags) {
        this.flags = pFlags;
        this.context = context;
    }

    public StationsLoadTask(Context context) {
        this(context, null);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected AbStationsResponse doInBackground(String... strings) {
        return loadInBackground(strings);
    }

    @Override
    protected void onPostExecute(AbStationsResponse response) {
        deliverStations(response);
    }

    /**
     * The station read and the notification writes both run on the background thread. Only the
     * parsed stations go on to deliverStations.
     */
    protected AbStationsResponse loadInBackground(String... strings) {
        AbStationsResponse stationsResponse = readStationsFromAssets();
        AppHelper.getInstance().getUser();

        saveNotifications();
        return stationsResponse;
    }

    protected void deliverStations(AbStationsResponse response) {
        super.onPostExecute(response);

        // When the asset could not be read, the shared list keeps its previous value, but flag
        // updates below are still appended to it.
        if (response != null) {
            AbhiBus.getSharedInstance().stations = response.getStationsList();
        }
        if (flags != null) {
            if (flags.getRequiredStationsUpdate() != null && flags.getRequiredStationsUpdate().size() > 0) {
                // The shared list is cast to ArrayList to append, so it must be an ArrayList at
                // runtime. Appending happens after the asset list is assigned, so updates end up
                // after the bundled stations.
                ArrayList stations = flags.getRequiredStationsUpdate();
                int size = stations.size();
                for (int i = 0; i < size; i++) {
                    ((ArrayList) AbhiBus.getSharedInstance().stations).add(stations.get(i));
                }
            }
        }
    }

    /**
     * Only notifications with an id are stored. Type "3" is saved unless exactly two rows already
     * carry that id, so it can be stored more than once. Any other type is saved only if no row
     * has that id, and so is an entry with no type.
     */
    private void saveNotifications() {
        if (flags != null) {
            if (flags.getNotification() != null) {
                notifications = flags.getNotification();
            }
            ABNotification notification = new ABNotification();
            if (notifications != null && notifications.size() > 0) {
                for (ABNotification temp : notifications) {
                    // Entries with no id are never stored.
                    if (temp.getNotificationId() != null) {
                        if ("3".equals(temp.getNotificationType())) {
                            // The duplicate check queries stored rows by notification id before
                            // saving.
                            List<ABNotification> existing = (List<ABNotification>) ABNotification.find(ABNotification.class, "notification_id = ? ", temp.getNotificationId());
                            if (existing != null && existing.size() == 2) {

                            } else {

                                temp.save();

                            }

                        } else {
                            List<ABNotification> existing = (List<ABNotification>) ABNotification.find(ABNotification.class, "notification_id = ?", temp.getNotificationId());
                            if (existing != null && existing.size() > 0) {

                            } else {
                                temp.save();
                            }
                        }
                    }

                }
            }

        }
    }

    /**
     * The buffer is sized from available() and filled with a single read. Only IOException is
     * caught, which yields null, while a Gson parse error is not caught here.
     */
    private AbStationsResponse readStationsFromAssets() {
        AbStationsResponse entry = null;
        try {
            InputStream is = context.getApplicationContext().getAssets().open("stations.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The asset bytes are decoded as UTF-8 before Gson maps the JSON onto
            // AbStationsResponse.
            String json = new String(buffer, "UTF-8");

            Gson gson = new Gson();
            entry = gson.fromJson(json, AbStationsResponse.class);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return entry;
    }


}
