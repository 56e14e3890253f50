package com.zensavel.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.LoadDetails;
import com.zensavel.mobile.datamodel.LoginRequest;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import server.BookingServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Runs each test against a fresh booking-server stand-in on this machine: the app's base URLs
 * point at it and the connection manager is built anew, so no state is carried between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BookingServer server;

    @Before
    public void startServer() throws Exception {
        server = BookingServer.start();
        ABConnectionManager.baseUrl = server.url();
        ABConnectionManager.secureBaseUrl = server.url();
        Field instance = ABConnectionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() throws Exception {
        awaitBackgroundTasks();
        server.stop();
    }

    /** Waits until no background task of the app runs, so none outlives the test's database. */
    public static void awaitBackgroundTasks() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /**
     * Logs in through the app's own login call and stores the user as LoginFragment does after a
     * successful login. The stored user is read first, as the app does at its start.
     */
    public static User logIn(String email, String password) throws Exception {
        final ABLoginResponse[] reply = new ABLoginResponse[1];
        LoginRequest request = new LoginRequest();
        request.setEmailID(email);
        request.setLoginPassword(password);
        request.setLoginType("abhibus");
        ABConnectionManager.getInstance(RuntimeEnvironment.getApplication()).login(request, new ABConnectionManager.LoginCallback() {
            public void onSuccess2(ABLoginResponse response) {
                reply[0] = response;
            }

            public void onFailure3(String message) {
                fail(message);
            }
        });
        waitFor(() -> reply[0] != null);
        AppHelper utils = AppHelper.getInstance();
        utils.getUser();
        User user = new User();
        user.setEmail(reply[0].getUsername());
        user.setKey(reply[0].getKey());
        user.setMobileNumber(reply[0].getMobile());
        user.setName(reply[0].getName());
        utils.saveUser(user);
        LoadDetails loadDetails = new LoadDetails();
        loadDetails.setSyncDate(utils.getCurrentDayAndTime());
        loadDetails.setSyncStatus(false);
        utils.saveAbhicashLoadDetails(loadDetails);
        utils.saveTripsLoadDetails(loadDetails);
        return user;
    }

    /** Runs the main looper, where server replies and background results arrive, until done. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the given one started last, with the intent it used. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The visible texts of a view tree, in layout order, joined by " | ". */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
