/*
 * Robolectric tests for NotificationDetailsActivity and SettingsActivity. start() builds a
 * DeviceHost and registers an activity that handles http VIEW intents, so the "more info" button
 * has a target; some tests remove it to reach the no-handler paths. Views are found by their fixed
 * numeric ids, and drawableOf reads which resource an image was created from. The details screen's
 * tracked clicks are read back with NotificationsTest.tracked once the screen has closed.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import example.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The details screen and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    Application app;
    /**
     * The browser activity is registered afresh before every test.
     */
    ComponentName browser;

    @Before
    public void start() {
        app = new DeviceHost(DeviceHost.API_KEY).app;
        browser = new ComponentName("com.browser", "com.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Builds the details intent with an HTML title and body, a URL, the thumbs flag and a label.
     * setup() runs the screen through create, start and resume. The controller is returned so a
     * test can drive later lifecycle steps.
     */
    ActivityController<NotificationDetailsActivity> details(String id, boolean thumbs) {
        Intent intent = new Intent(app, NotificationDetailsActivity.class);
        intent.putExtra("NOTIFICATION_ID", id);
        intent.putExtra("NOTIFICATION_CP_ID", "cp");
        intent.putExtra("NOTIFICATION_TITLE", "<b>Big</b> sale");
        intent.putExtra("NOTIFICATION_DETAILS", "<p>Half off</p>");
        intent.putExtra("NOTIFICATION_URL", "http://shop.example/");
        intent.putExtra("NOTIFICATION_SHOW_THUMBS", thumbs);
        intent.putExtra("NOTIFICATION_ACTION_LABEL", "Buy");
        return Robolectric.buildActivity(NotificationDetailsActivity.class, intent).setup();
    }

    static int drawableOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailsScreenShowsTheNotificationAndTracksEachClick() {
        ActivityController<NotificationDetailsActivity> controller = details("d1", true);
        Activity screen = controller.get();
        // In portrait the parent of view 1921050 is a vertical LinearLayout.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) screen.findViewById(1921050).getParent()).getOrientation());
        // The title is shown with its HTML removed, while the body WebView is loaded with the raw
        // details.
        assertEquals("Big sale", ((TextView) screen.findViewById(1921051)).getText().toString());
        assertEquals("<p>Half off</p>", shadowOf((WebView) screen.findViewById(1921052)).getLastLoadDataWithBaseURL().data);
        assertEquals(app.getApplicationInfo().icon, drawableOf((ImageView) screen.findViewById(1921053)));

        // Clicking up turns it on. Clicking down then turns up off (state 0) and down on. Clicking
        // down again turns it off, so the two toggles exclude each other and a second click clears
        // the one that is on.
        ThumbToggleView up = screen.findViewById(1921055);
        ThumbToggleView down = screen.findViewById(1921057);
        assertEquals(R.drawable.thumb_up_off, drawableOf(up));
        up.performClick();
        assertEquals(R.drawable.thumb_up_on, drawableOf(up));
        down.performClick();
        assertEquals(0, up.getState());
        assertEquals(R.drawable.thumb_down_on, drawableOf(down));
        down.performClick();
        assertEquals(R.drawable.thumb_down_off, drawableOf(down));

        // The info button carries the action label and opens the notification's URL with
        // ACTION_VIEW.
        Button info = screen.findViewById(1921059);
        assertEquals("Buy", info.getText().toString());
        info.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("http://shop.example/", opened.getDataString());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());

        // Share starts a chooser around an intent whose subject is the plain title and whose text
        // is the details stripped of HTML: "<p>Half off</p>" becomes "Half off".
        screen.findViewById(1921060).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Big sale", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Half off", share.getStringExtra(Intent.EXTRA_TEXT));

        // Clicking view 1921050 opens SettingsActivity.
        screen.findViewById(1921050).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With no handler left and activity checks on, the info click shows an alert dialog
        // instead of failing.
        shadowOf(app.getPackageManager()).removeActivity(browser);
        shadowOf(app).checkActivities(true);
        info.performClick();
        assertEquals("No app found to handle this request.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();
        WebView body = screen.findViewById(1921052);
        // A tel: link in the body is taken over by the screen (true is returned), and with no
        // dialer the same dialog appears.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "tel:5550100"));
        assertEquals("no dialer", "No app found to handle this request.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Pausing and resuming track background and foreground. Finishing and then pausing tracks
        // close. The expected string lists every action in the order it was tracked.
        controller.pause().resume();
        screen.finish();
        controller.pause();
        assertEquals("thumb up thumb down thumb down info share settings info background foreground close",
                NotificationsTest.tracked(app, "d1"));
    }

    @Test
    public void landscapeWithoutThumbsOrAHandlerForMoreInfo() {
        // The browser is removed before the screen opens, so the info button has no handler.
        shadowOf(app.getPackageManager()).removeActivity(browser);
        RuntimeEnvironment.setQualifiers("+land");
        Activity screen = details("d2", false).get();
        // In landscape the grandparent of view 1921050 is a horizontal LinearLayout.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) screen.findViewById(1921050).getParent().getParent()).getOrientation());
        // With thumbs turned off, view 1921054 is hidden.
        assertEquals(View.GONE, screen.findViewById(1921054).getVisibility());
        assertEquals(View.GONE, screen.findViewById(1921059).getVisibility());

        // This intent has no URL or id, and the browser is still removed, so the info button stays
        // hidden.
        Intent noUrl = new Intent(app, NotificationDetailsActivity.class).putExtra("NOTIFICATION_TITLE", "t").putExtra("NOTIFICATION_DETAILS", "d");
        screen = Robolectric.buildActivity(NotificationDetailsActivity.class, noUrl).setup().get();
        assertEquals(View.GONE, screen.findViewById(1921059).getVisibility());
    }

    @Test
    public void detailsScreenSettersAreSeenWhenItOpens() {
        // Each setter stores its value for the app before the screen opens, and the screen applies
        // the values when it is created.
        NotificationDetailsActivity.setMessageSubjectColor(app, Color.RED);
        NotificationDetailsActivity.setSettingsButtonTextColor(app, Color.GREEN);
        NotificationDetailsActivity.setThumbsTextColor(app, Color.MAGENTA);
        NotificationDetailsActivity.setButtonTextColor(app, Color.CYAN);
        // Thumb drawables are reused here only because they are resources whose ids can be told
        // apart.
        NotificationDetailsActivity.setButtonDrawable(app, R.drawable.thumb_up_off);
        NotificationDetailsActivity.setMessageBodyDrawable(app, R.drawable.thumb_down_off);
        NotificationDetailsActivity.setBackgroundDrawable(app, R.drawable.thumb_down_on);
        // The icon set here replaces the application icon shown on the details screen.
        new PersistentLocationManager(app, false).setNotificationDetailsIcon(android.R.drawable.star_on);
        Activity screen = details("d3", true).get();

        assertEquals(Color.RED, ((TextView) screen.findViewById(1921051)).getCurrentTextColor());
        assertEquals(Color.GREEN, ((TextView) screen.findViewById(1921050)).getCurrentTextColor());
        assertEquals(Color.MAGENTA, ((TextView) screen.findViewById(1921056)).getCurrentTextColor());
        Button share = screen.findViewById(1921060);
        assertEquals(Color.CYAN, share.getCurrentTextColor());
        assertEquals(R.drawable.thumb_up_off, shadowOf(share.getBackground()).getCreatedFromResId());
        View body = (View) screen.findViewById(1921052).getParent();
        assertEquals(R.drawable.thumb_down_off, shadowOf(body.getBackground()).getCreatedFromResId());
        View root = (View) screen.findViewById(1921050).getParent();
        assertEquals(R.drawable.thumb_down_on, shadowOf(root.getBackground()).getCreatedFromResId());
        assertEquals(android.R.drawable.star_on, drawableOf((ImageView) screen.findViewById(1921053)));
    }

    /** Types the text in the editor's dialog and presses OK, as a user does. */
    private static void type(EditTextPreference editor, String text) {
        editor.getEditText().setText(text);
        editor.onClick(null, DialogInterface.BUTTON_POSITIVE);
        editor.onDismiss(null);
    }

    @Test
    public void settingsScreenReflectsAndChangesTheSettings() {
        PersistentLocationManager manager = new PersistentLocationManager(app);
        // Passing true starts the settings screen with the frequency editors. The started intent
        // is then built into an activity by Robolectric.
        manager.showSettingsActivity(app, true);
        Activity screen = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        CheckBoxPreference tracking = (CheckBoxPreference) ((SettingsActivity) screen).findPreference("DO_LOCATION_UPDATES");
        assertTrue(tracking.isChecked());
        // Calling the change listener directly stores the new tracking flag, as the fresh manager
        // shows.
        tracking.getOnPreferenceChangeListener().onPreferenceChange(tracking, false);
        assertFalse(new PersistentLocationManager(app, false).isTrackingLocation());

        EditTextPreference frequency = (EditTextPreference) ((SettingsActivity) screen).findPreference("LOCATION_UPDATES_FREQUENCY_PREFS");
        Preference.OnPreferenceChangeListener listener = frequency.getOnPreferenceChangeListener();
        // "ten" is refused and the frequency stays 5, while "12" is accepted and stored.
        assertFalse(listener.onPreferenceChange(frequency, "ten"));
        assertEquals(5, new PersistentLocationManager(app, false).getLocationTrackingFrequency());
        assertTrue(listener.onPreferenceChange(frequency, "12"));
        assertEquals(12, new PersistentLocationManager(app, false).getLocationTrackingFrequency());
        // Refusing "3" also resets the stored frequency and the editor's text to 5, so the 12
        // accepted just before is lost.
        assertFalse(listener.onPreferenceChange(frequency, "3"));
        assertEquals("5", frequency.getText());
        assertEquals(5, new PersistentLocationManager(app, false).getLocationTrackingFrequency());

        // The typed values are then overwritten by the manager's setters. The reopened screen
        // shows 40 and 60, so it reads the current values each time it opens.
        type(frequency, "12");
        type((EditTextPreference) ((SettingsActivity) screen).findPreference("GPS_PROVIDER_FREQUENCY_PREFS"), "45");
        manager.setLocationTrackingFrequency(40);
        manager.setGpsUsageFrequency(60);
        manager.showSettingsActivity(app, true);
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("40", ((EditTextPreference) reopened.findPreference("LOCATION_UPDATES_FREQUENCY_PREFS")).getText());
        assertEquals("60", ((EditTextPreference) reopened.findPreference("GPS_PROVIDER_FREQUENCY_PREFS")).getText());

        // Passing false leaves out both frequency editors but keeps the GPS checkbox.
        manager.showSettingsActivity(app, false);
        SettingsActivity plain = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertNull(plain.findPreference("LOCATION_UPDATES_FREQUENCY_PREFS"));
        assertNull(plain.findPreference("GPS_PROVIDER_FREQUENCY_PREFS"));
        assertTrue(((CheckBoxPreference) plain.findPreference("USE_GPS_PROVIDER")) != null);
    }
}
