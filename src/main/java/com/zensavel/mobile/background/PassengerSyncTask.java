/*
 * Uploads locally stored passengers that are not yet synced, then replaces the local table with
 * the server's list. Until a successful upload reply sets a preference flag, doSync first marks
 * rows with no sync status as "false". doSync then turns the "false" rows into requests and
 * returns true, and deliverResult sends them with method "add". With nothing to upload, doSync
 * starts the list fetch itself. The reply callbacks mark rows synced, fetch the list, rebuild the
 * table and report syncOk through SyncCallback.
 */
package com.zensavel.mobile.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.zensavel.mobile.AbhiBus;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABPassengerRequest;
import com.zensavel.mobile.datamodel.ABPassengerResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.utils.AppHelper;

import java.util.ArrayList;

public class PassengerSyncTask extends AsyncTask<String, Object, Boolean> implements ABConnectionManager.PassengersCallback, ABConnectionManager.ManagePassengersCallback {


    /**
     * prefs and alreadySynced are set in doSync and read again in onSuccess, so that callback
     * relies on doSync having run first.
     */
    private SharedPreferences prefs;
    private boolean alreadySynced;

    /**
     * Built in doSync and sent by deliverResult. It stays null when there is nothing to upload,
     * and then deliverResult does not send.
     */
    private ArrayList<ABPassengerRequest> passengerRequests;
    ArrayList<ABPassengerInfo>passengers;
    /**
     * Shared by every callback. It is set to true before each list fetch, so a list reply that
     * brings no passengers still reports true.
     */
    private boolean syncOk;

    /**
     * Only checked for null: SyncCallback is called only when both label and callback are set.
     */
    String label;
    SyncCallback callback;

    public interface SyncCallback {
        void onSyncComplete(Boolean result);
    }

    Context context;

    public PassengerSyncTask() {

    }

    public PassengerSyncTask(SyncCallback callback, Context context, String label) {
        this.callback = callback;
        this.context = context;
        this.label = label;
    }


    /**
     * No callback is set here, so completion is never reported.
     */
    public PassengerSyncTask(Context context) {
        this.context = context;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        return doSync(strings);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }


    protected Boolean doSync(String... strings) {
        prefs = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        // The flag is false until a successful upload reply sets it, and until then every doSync
        // run repeats the backfill below.
        alreadySynced = prefs.getBoolean("Sync Passenger v.2.5.1", false);

        if (!alreadySynced) {
            passengers = (ArrayList<ABPassengerInfo>)ABPassengerInfo.listAll(ABPassengerInfo.class);
            if (passengers != null && passengers.size() > 0) {
                for (ABPassengerInfo pInfo : passengers) {
                    // Rows with no status are marked "false" so the query below treats them as not
                    // yet uploaded.
                    if (pInfo.getSync_status() == null) {
                        pInfo.setSync_status("false");
                        pInfo.save();
                    }
                }
            }
        }


        try {
            // Only rows whose status is the string "false" are uploaded. Rows marked "true" are
            // left out.
            passengers= (ArrayList<ABPassengerInfo>) ABPassengerInfo.find(ABPassengerInfo.class,"syncStatus=?",new String[]{"false"});
            if (passengers != null && passengers.size() > 0) {
                passengerRequests = new ArrayList<ABPassengerRequest>();
                for (ABPassengerInfo info : passengers) {
                    ABPassengerRequest request = new ABPassengerRequest();
                    // The first space-separated token becomes the first name, and the remaining
                    // tokens are joined with single spaces, skipping empty ones from repeated
                    // spaces. For example, "A B C" gives first "A" and last "B C".
                    if (info.getFullname() != null && info.getFullname().contains(" ")) {
                        String first_name = "";
                        String last_name = "";
                        String stringArray[] = info.getFullname().split(" ");
                        if (stringArray != null && stringArray.length > 0) {
                            for (int i = 0; i < stringArray.length; i++) {
                                if (i == 0) {
                                    first_name = stringArray[0];
                                }
                                if (i != 0 && !stringArray[i].isEmpty()) {
                                    last_name = last_name.isEmpty() ? stringArray[i] : last_name + " " + stringArray[i];
                                }
                            }
                            request.setFirst_name(first_name);
                            request.setLast_name(last_name);
                        }

                    } else {
                        // A name without a space becomes the first name alone, and a null name
                        // becomes an empty first name.
                        request.setFirst_name(info.getFullname() != null ? info.getFullname() : "");
                        request.setLast_name("");
                    }

                    // A missing age defaults to "0" and a missing gender to "M".
                    request.setAge(info.getAge() != null ? info.getAge() : "0");
                    request.setGender(info.getGender() != null ? info.getGender() : "M");
                    passengerRequests.add(request);

                }
                // This repeats the outer check, so the method returns true whenever any unsynced
                // row exists.
                if (passengers != null && passengers.size() > 0){
                    syncOk= true;
                    return true;
                }

            } else {

                // With nothing to upload, the list is fetched directly and the method returns
                // false. Because syncOk is true, deliverResult then stays silent and leaves the
                // report to the list callbacks.
                ABRequest request = new ABRequest();
                request.setKey(AppHelper.getInstance().getUser().getKey());
                syncOk = true;
                ABConnectionManager.getInstance(context).getPassengersList(request, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // With syncOk false, deliverResult reports false to the callback.
            syncOk = false;
        }
        return false;
    }


    /**
     * A true result sends every built request in one "add" call, and its reply arrives in a
     * callback below.
     */
    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            ABRequest request = new ABRequest();
            request.setMethod("add");
            request.setKey(AppHelper.getInstance().getUser().getKey());
            request.setPassengers_list(passengerRequests);
            ABConnectionManager.getInstance(context).managePassengersList(request, this);
        } else if (!syncOk && label != null && callback != null) {
            callback.onSyncComplete(false);
        }
    }

    @Override
    public void onFailure2(String message) {
        // A failed list fetch keeps the local table and reports syncOk as a list reply would.
        if (label != null && callback != null) {
            callback.onSyncComplete(syncOk);
        }
    }

    @Override
    public void onSuccess(ABLoginResponse response) {
        // Only a reply whose status equals "Success", ignoring case, counts. Any other reply
        // reports false.
        if (response != null && response.getStatus() != null && response.getStatus().equalsIgnoreCase("Success")) {
            try {
                passengers = (ArrayList<ABPassengerInfo>) ABPassengerInfo.find(ABPassengerInfo.class,"syncStatus=?",new String[]{"false"});
                if (passengers != null && passengers.size() > 0) {
                    // Every row still marked "false" is set to "true", including rows added since
                    // doSync built the requests.
                    for (ABPassengerInfo pInfo : passengers) {
                        pInfo.setSync_status("true");
                        pInfo.save();
                    }
                }

                // The flag is written once, which stops later runs from backfilling null statuses.
                if (!alreadySynced) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("Sync Passenger v.2.5.1", true);
                    editor.apply();
                }
                // The count of rows still unsynced after marking is logged as an event.
                passengers=(ArrayList<ABPassengerInfo>) ABPassengerInfo.find(ABPassengerInfo.class,"syncStatus=?",new String[]{"false"});
                if(passengers!=null){
                    AppHelper.getInstance().logEvent("Passenger Size", String.valueOf(passengers.size()));
                }
                ABRequest request = new ABRequest();
                request.setKey(AppHelper.getInstance().getUser().getKey());
                // Set before the fetch so the list callbacks start from success.
                syncOk = true;
                ABConnectionManager.getInstance(context).getPassengersList(request, this);
            } catch (Exception e) {
                e.printStackTrace();
                syncOk = false;
                if (label != null && callback != null) {
                    callback.onSyncComplete(false);
                }
            }
        } else if (label != null && callback != null) {
            callback.onSyncComplete(false);
        }
    }

    @Override
    public void onFailure10(String message) {
        // A failure here reports false, unlike onFailure2, which reports the current syncOk.
        syncOk = false;
        if (label != null && callback != null) {
            callback.onSyncComplete(false);
        }
    }

    @Override
    public void onSuccess(ABPassengerResponse response) {
        if (response != null && response.getStatus() != null && response.getStatus().equalsIgnoreCase("Success")) {
            try {
                if (response.getPassengers() != null && response.getPassengers().size() > 0) {
                    // The local table is replaced only when the server returns at least one
                    // passenger. Otherwise the local rows stay and syncOk keeps its value.
                    ABPassengerInfo.deleteAll(ABPassengerInfo.class);
                    for (ABPassengerRequest request : response.getPassengers()) {
                        ABPassengerInfo info = new ABPassengerInfo();
                        // First and last names are joined with one space, and null parts are
                        // skipped. For example, first "A" with last null gives "A", and both null
                        // gives a null name.
                        String name = null;
                        if (request.getFirst_name() != null) {
                            name = request.getFirst_name();
                        }
                        if (request.getLast_name() != null) {
                            name = name == null ? request.getLast_name() : name + " " + request.getLast_name();
                        }
                        info.setFullname(name);
                        if (request.getAge() != null) {
                            info.setAge(request.getAge());
                        } else {
                            info.setAge("0");
                        }
                        if (request.getGender() != null) {
                            info.setGender(request.getGender());
                        } else {
                            info.setGender("M");
                        }
                        if (request.getId() != null) {
                            // Kept only when the server sent an id.
                            info.setPassengerid(request.getId());
                        }
                        info.setSync_status("true");
                        info.save();
                    }
                    syncOk = true;
                }
            } catch (Exception e) {
                syncOk = false;
                e.printStackTrace();
            }
        }

        // Reported after every list reply, success or not, when label and callback are set.
        if (label != null && callback != null) {
            callback.onSyncComplete(syncOk);
        }
    }


}
