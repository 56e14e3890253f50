/*
 * Covers the account tab of a signed-in home screen: viewing and editing the profile, changing the
 * password, and managing saved passengers. openAccount is the shared entry point. It selects the
 * tab, finds the fragment by tag and waits until the server's profile and passenger list fill it,
 * so it has to be called again each time the tab is reopened. Dialog replies are waited for with
 * waitFor, because the server answers off the main thread. The passengers test checks the server's
 * copy by clearing the list and reloading it, and then stops the server to reach the failure
 * alert.
 */
package com.zensavel.mobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.abhibus.R;
import com.zensavel.mobile.fragments.MyAccountFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: my account: profile shown and edited, change password, saved passengers. */
public class MyAccountTest extends AppTestBase {

    /** Opens the account tab of the home screen and waits for the profile from the server. */
    static MyAccountFragment openAccount(MainActivity main) throws Exception {
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(1).select();
        // Applies the tab's fragment transaction at once, so the fragment can be found by its
        // class-name tag.
        main.getSupportFragmentManager().executePendingTransactions();
        MyAccountFragment account = (MyAccountFragment) main.getSupportFragmentManager()
                .findFragmentByTag(MyAccountFragment.class.getName());
        // Ready means that the name field is filled from the profile and that the passenger list
        // has at least one row; an account with no passengers would never pass this wait.
        waitFor(() -> account.isAdded() && account.firstNameField.isAttachedToWindow()
                && account.firstNameField.length() > 0 && list(account).getChildCount() > 0);
        Thread.sleep(300); // the tab asks for the profile twice; the second reply lands too
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return account;
    }

    /** The home screen, then a login as the user would make it before tapping the account tab. */
    static org.robolectric.android.controller.ActivityController<MainActivity> loggedInHome() throws Exception {
        // The home screen is set up first, and logIn then signs in without the UI, before the
        // account tab is opened.
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        logIn("ravi@example.com", "ravi1234");
        return home;
    }

    /** Taps a view and runs what the tap posted (dialog buttons answer through the looper). */
    static void tap(View view) {
        // Runs what the tap posted, such as a dialog button's handler, on the main looper.
        view.performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Visible texts of the newest dialog of any kind, including support-library ones.
     */
    static String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Waits for a showing dialog whose texts contain the given text.
     */
    static void waitForDialog(String text) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogText().contains(text));
    }

    @Test
    public void profileShownEditedWithDateOfBirthAndPasswordChanged() throws Exception {
        MainActivity main = loggedInHome().get();
        MyAccountFragment account = openAccount(main);
        View v = account.getView();
        assertEquals("Ravi Kumar", account.firstNameField.getText().toString());
        assertEquals("ravi@example.com", account.emailField.getText().toString());
        assertEquals("9876543210", account.mobileField.getText().toString());

        // Edit: an empty name is refused, then a new name and a date of birth from the picker.
        TextView menu = v.findViewById(R.id.actionMenu);
        // The action menu toggles edit mode: the first tap starts editing, and the next tap
        // validates and saves.
        menu.performClick();
        account.firstNameField.setText("");
        menu.performClick();
        assertEquals(main.getString(R.string.fullname_validation), account.firstNameField.getError().toString());
        account.firstNameField.setText("Ravi Shankar");
        account.dobField.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so month 2 is March and the field shows
        // "05-03-1991".
        picker.updateDate(1991, 2, 5);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("05-03-1991", account.dobField.getText().toString());
        v.findViewById(R.id.femaleImageView).performClick();
        menu.performClick();
        waitForDialog("Profile updated successfully.");
        // Closing the update alert with its negative button leaves the menu back in its "Edit"
        // state.
        tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Edit", menu.getText().toString());

        // Change password: a wrong current password shows the server's message, then it works.
        v.findViewById(R.id.changePasswordtitleLayout).performClick();
        account.currentPasswordField.setText("wrong1");
        account.newPasswordField.setText("newpass1");
        account.confirmPasswordField.setText("newpass1");
        v.findViewById(R.id.changePasswordButton).performClick();
        // The wrong current password is checked by the server, which answers with its own message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Current password is incorrect.", shadowMessage());
        // Dismissed so that the next wait, which only checks isShowing, has to wait for the new
        // reply's alert.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        account.currentPasswordField.setText("ravi1234");
        account.newPasswordField.setText("newpass1");
        account.confirmPasswordField.setText("newpass1");
        v.findViewById(R.id.changePasswordButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Password changed successfully.", shadowMessage());

        // Coming back to the tab loads the profile again from the server.
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(0).select();
        account = openAccount(main);
        assertEquals("Ravi Shankar", account.firstNameField.getText().toString().trim());
        assertEquals("05-03-1991", account.dobField.getText().toString());

        // With the app opened again, an edit of the name alone keeps the gender chosen before.
        account = openAccount(Robolectric.buildActivity(MainActivity.class).setup().get());
        TextView editMenu = account.getView().findViewById(R.id.actionMenu);
        editMenu.performClick();
        account.firstNameField.setText("Ravi S");
        editMenu.performClick();
        waitForDialog("Profile updated successfully.");
        // Saving only a name change must keep the gender already on the account.
        assertEquals("F", account.account.getGender());
    }

    /**
     * The layout that holds one row per saved passenger.
     */
    static android.view.ViewGroup list(MyAccountFragment account) {
        return account.getView().findViewById(R.id.listViewLayout);
    }

    /**
     * Message of the newest platform alert.
     */
    static String shadowMessage() {
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void savedPassengersAddedEditedDeletedAndSynced() throws Exception {
        MainActivity main = loggedInHome().get();
        MyAccountFragment account = openAccount(main);
        View v = account.getView();
        // Opens the passenger section; the list's texts are passed as the assertion message, so a
        // failure shows what was listed.
        v.findViewById(R.id.passengersLayout).performClick();
        assertTrue(texts(list(account)), texts(list(account)).contains("Sita Kumar"));

        // Add: no gender chosen is refused, then the passenger is saved and synced.
        v.findViewById(R.id.addpassengerButton).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.firstnameEditText)).setText("Arun Kumar Rao");
        ((EditText) form.findViewById(R.id.ageEditText)).setText("28");
        form.findViewById(R.id.addPassenger_button).performClick();
        // With no gender chosen, adding is refused and the gender error is shown in the form.
        assertEquals(View.VISIBLE, form.findViewById(R.id.gendererrorTextView).getVisibility());
        form.findViewById(R.id.maleImageButton).performClick();
        form.findViewById(R.id.addPassenger_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(main.getString(R.string.passenger_added), shadowMessage());
        // The negative button of the success alert also closes the passenger form.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(form.isShowing());
        assertTrue(texts(list(account)), texts(list(account)).contains("Arun Kumar Rao"));

        // Edit the new passenger: new name and age.
        View arun = list(account).getChildAt(1);
        arun.findViewById(R.id.editButton).performClick();
        form = ShadowDialog.getLatestDialog();
        // Opening a row for editing reuses the add form, with its button relabelled to the update
        // text.
        assertEquals(main.getString(R.string.update_passenger), ((Button) form.findViewById(R.id.addPassenger_button)).getText().toString());
        ((EditText) form.findViewById(R.id.firstnameEditText)).setText("Kiran Raj Rao");
        ((EditText) form.findViewById(R.id.ageEditText)).setText("29");
        form.findViewById(R.id.addPassenger_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowMessage().equals(main.getString(R.string.passenger_updated)));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        String edited = texts(list(account));
        // Rows show the age as a number followed by "years", with no space, as in "29years".
        assertTrue(edited, edited.contains("Kiran") && edited.contains("29years") && !edited.contains("Arun"));

        // Delete Sita after confirming.
        list(account).getChildAt(0).findViewById(R.id.deleteButton).performClick();
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Once the delete is confirmed, waiting for one row proves that Sita's row is gone.
        waitFor(() -> list(account).getChildCount() == 1);

        // The server holds the same list: reopening the tab shows it.
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(0).select();
        // Clearing the rows makes openAccount wait until the server's list has been loaded again,
        // so stale rows cannot pass.
        list(account).removeAllViews();
        MyAccountFragment again = openAccount(main);
        String list = texts(list(again));
        assertTrue(list, list.contains("Kiran Raj Rao") && list.contains("29years") && !list.contains("Sita"));

        // With the server out of reach, adding a passenger ends in the failure alert.
        server.stop();
        again.getView().findViewById(R.id.addpassengerButton).performClick();
        form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.firstnameEditText)).setText("Meena Rao");
        ((EditText) form.findViewById(R.id.ageEditText)).setText("30");
        form.findViewById(R.id.femaleImageButton).performClick();
        form.findViewById(R.id.addPassenger_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowMessage().equals(main.getString(R.string.failed_add_passenger)));
    }
}
