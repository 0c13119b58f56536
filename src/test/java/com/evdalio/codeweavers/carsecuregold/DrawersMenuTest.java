/*
 * Checks MainActivity's two drawers with units a and b saved and a pattern stored, reaching the
 * screen through the launcher. The right drawer's RecyclerView is used to select, rename and
 * delete units, and the test checks which unit becomes default and whose key ends up in
 * StaticVariables.masterKey. The left NavigationView is driven by calling onNavigationItemSelected
 * directly. It covers the screens gated by the master key, the backup and share intents, the
 * language switch and the information screens. Fields are rebuilt for each test, because JUnit
 * creates a new instance for every test method.
 */
package com.evdalio.codeweavers.carsecuregold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.evdalio.codeweavers.carsecuregold.Activities.*;
import com.evdalio.codeweavers.carsecuregold.model.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import carunit.CarUnit;

/** The two drawers of MainActivity, run from the launcher with two units saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawersMenuTest {
    /**
     * a has mini key 123456 and master key 654321; b has 111111 and 222222, as the ^CM and ^PMAS
     * frames below show.
     */
    final CarUnit a = new CarUnit("CarSecure-01", "00:11:22:33:44:55", "123456", "654321");
    final CarUnit b = new CarUnit("CarSecure-02", "00:11:22:33:44:66", "111111", "222222");
    final Host host = new Host(a, b);
    final AppPreferences prefs = new AppPreferences(host.app);

    /** Saves a (the default) and b ("My Car"), then draws the pattern on the launcher. */
    MainActivity start() {
        prefs.setPatternLock("0123");
        prefs.addDevice(new DeviceInfo(a.name, a.address, a.miniKey));
        DeviceInfo named = new DeviceInfo(b.name, b.address, b.miniKey);
        named.setCustomName("My Car");
        prefs.addDevice(named);
        // Makes a the default explicitly. The no-default test skips this step.
        prefs.setDefaultDevice(prefs.loadDeviceList().get(0));
        return launch();
    }

    MainActivity launch() {
        PatternLockUseActivity lock = Robolectric.buildActivity(PatternLockUseActivity.class).setup().get();
        Screens.draw((PatternLockView) lock.findViewById(R.id.patter_lock_view), 0, 1, 2, 3);
        MainActivity main = Screens.follow(lock, MainActivity.class);
        host.idle();
        return main;
    }

    /**
     * Calls the listener directly instead of opening the left drawer and tapping, so the drawer's
     * animation plays no part.
     */
    static void menu(MainActivity main, int id) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
    }

    static String texts(View root) {
        List<String> texts = new ArrayList<>();
        Screens.texts(root, texts);
        return texts.toString();
    }

    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // If the latest dialog has been dismissed, this reads as empty, so a contains check cannot
        // match stale text.
        return d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    /** Types the key into the latest master-key prompt and presses OK. */
    void enterKey(String key) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails early if the newest dialog is not the master-key prompt.
        assertTrue(dialog().contains("Enter Master Key!"));
        editText(d.getWindow().getDecorView()).setText(key);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the app's reaction to the press, such as a new dialog or a sent frame,
        // happen before the next check.
        host.idle();
    }

    /**
     * Searches the children before the view itself and returns the first EditText found,
     * depth-first.
     */
    static EditText editText(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    /**
     * Returns the resource id the drawable was created from, so images and menu icons can be
     * compared by id.
     */
    static int resId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /**
     * Expects the next started activity to be a chooser, and returns the intent wrapped inside it.
     */
    static Intent shared(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void deviceListSelectsRenamesAndDeletesSavedUnits() {
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        RecyclerView list = main.findViewById(R.id.device_list_recyclerview_navigation);
        // With units saved, the right drawer is already showing straight after launch.
        assertTrue(drawer.isDrawerVisible(Gravity.END));
        // The renamed unit is shown by its custom name, giving [CarSecure-01, My Car].
        assertEquals("[CarSecure-01, My Car]", texts(list));
        // Closing without animation, then tapping menuRight, checks the button reopens the drawer.
        // Ten draws of the window, each followed by 100 ms of idling, let the opening animation
        // finish.
        drawer.closeDrawer(Gravity.END, false);
        main.findViewById(R.id.menuRight).performClick();
        for (int i = 0; i < 10; i++) {
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
            host.idleFor(Duration.ofMillis(100));
        }
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        host.idleFor(Duration.ofSeconds(5));
        // After five more idle seconds, the default unit a's master key is the one held.
        assertEquals(a.masterKey, StaticVariables.masterKey);

        // Tapping row 1 makes b the default. Only ^CM(111111)#, b's mini key, reaches b, after
        // which b's master key replaces a's.
        list.getChildAt(1).performClick();
        host.idleFor(Duration.ofSeconds(5));
        assertEquals(b.name, prefs.getDefaultDevice().getName());
        assertEquals("[^CM(111111)#]", b.received.toString());
        assertEquals(b.masterKey, StaticVariables.masterKey);

        // Renaming row 1 stores Garage as the custom name of list entry 1, and the row is rebound
        // with the new name.
        list.getChildAt(1).findViewById(R.id.rename_device_nav).performClick();
        host.idle();
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Garage");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Garage", prefs.loadDeviceList().get(1).getCustomName());
        assertEquals("[CarSecure-01, Garage]", texts(list));

        // Deleting the connected b drops the link, resets the connect button label and makes a the
        // default again.
        list.getChildAt(1).findViewById(R.id.delete_device_nav).performClick();
        host.idle();
        assertFalse(StaticVariables.isConnected);
        assertEquals("Connect to device", ((TextView) main.findViewById(R.id.connect_btn_id)).getText().toString());
        assertEquals(a.name, prefs.getDefaultDevice().getName());
        assertEquals("[CarSecure-01]", texts(list));
        // Deleting the last unit leaves an empty list and no default.
        list.getChildAt(0).findViewById(R.id.delete_device_nav).performClick();
        host.idle();
        assertEquals(0, prefs.loadDeviceList().size());
        assertNull(prefs.getDefaultDevice());
    }

    @Test
    public void deletingAnotherUnitOrSelectingTheConnectedOneKeepsTheLink() {
        MainActivity main = start();
        host.idleFor(Duration.ofSeconds(5));
        RecyclerView list = main.findViewById(R.id.device_list_recyclerview_navigation);
        // Row 1 is b, which is not connected, so deleting it must leave a's link alone.
        list.getChildAt(1).findViewById(R.id.delete_device_nav).performClick();
        host.idle();
        // Tapping a, which is already connected, keeps the link. The only frame a ever received is
        // the ^CM(123456)# from launch, so reselecting sends nothing.
        list.getChildAt(0).performClick();
        host.idleFor(Duration.ofSeconds(5));
        assertTrue(StaticVariables.isConnected);
        assertEquals(a.name, prefs.getDefaultDevice().getName());
        assertEquals("[^CM(123456)#]", a.received.toString());
    }

    @Test
    public void deletingAUnitWithNoDefaultStoredMakesTheOtherOneDefault() {
        prefs.setPatternLock("0123");
        prefs.addDevice(new DeviceInfo(a.name, a.address, a.miniKey));
        prefs.addDevice(new DeviceInfo(b.name, b.address, b.miniKey));
        // Unlike start, no default is stored here.
        RecyclerView list = launch().findViewById(R.id.device_list_recyclerview_navigation);
        // Removing row 0 leaves only CarSecure-02, which then becomes the default.
        list.getChildAt(0).findViewById(R.id.delete_device_nav).performClick();
        host.idle();
        assertEquals("[CarSecure-02]", texts(list));
        assertEquals(b.name, prefs.getDefaultDevice().getName());
    }

    @Test
    public void deviceSettingsNeedsConnectionAndTheMasterKey() {
        MainActivity main = start();
        // Straight after launch, before the five-second wait, the screen is refused with Device
        // not Connected!, and the neutral button closes that notice.
        menu(main, R.id.device_settings);
        assertTrue(dialog().contains("Device not Connected!"));
        press(DialogInterface.BUTTON_NEUTRAL);
        host.idleFor(Duration.ofSeconds(5));

        menu(main, R.id.device_settings);
        // The wrong key 111111 gives Invalid Master Key!. Closing that notice shows the prompt
        // again, which enterKey checks for.
        enterKey("111111");
        assertTrue(dialog().contains("Invalid Master Key!"));
        press(DialogInterface.BUTTON_NEUTRAL);
        // The correct key 654321 goes to the unit as ^PMAS(654321)#, and DeviceSettingsActivity
        // opens afterwards.
        enterKey(a.masterKey);
        assertTrue(a.received.contains("^PMAS(654321)#"));
        DeviceSettingsActivity settings = Screens.follow(main, DeviceSettingsActivity.class);
        assertEquals("Device Settings", settings.getSupportActionBar().getTitle());
    }

    @Test
    public void backupAndShareSendTheConnectedUnitsKeys() {
        MainActivity main = start();
        // Backup and share are both refused before the connection exists.
        menu(main, R.id.backup_keys_nav);
        assertTrue(dialog().contains("Device not Connected!"));
        press(DialogInterface.BUTTON_NEUTRAL);
        menu(main, R.id.share_device_nav);
        assertTrue(dialog().contains("Device not Connected!"));
        press(DialogInterface.BUTTON_NEUTRAL);
        host.idleFor(Duration.ofSeconds(5));

        // Backup asks for the master key first; a wrong one is rejected just as for device
        // settings.
        menu(main, R.id.backup_keys_nav);
        enterKey("111111");
        assertTrue(dialog().contains("Invalid Master Key!"));
        press(DialogInterface.BUTTON_NEUTRAL);
        enterKey(a.masterKey);
        Intent backup = shared(main);
        assertEquals("Car Secure Key Backup", backup.getStringExtra(Intent.EXTRA_SUBJECT));
        // With (?s) the pattern spans lines. The text must hold the name, then the master key
        // 654321, and end with the mini key 123456.
        assertTrue(backup.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*CarSecure-01.*654321.*123456"));

        // Share opens the chooser without a master-key prompt. Its text ends with the mini key and
        // must not contain the master key.
        menu(main, R.id.share_device_nav);
        String share = shared(main).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(share.matches("(?s).*CarSecure-01.*123456"));
        assertFalse(share.contains(a.masterKey));
    }

    @Test
    public void languageSwitchesTextsTicksItemAndIsKept() {
        MainActivity main = start();
        host.idleFor(Duration.ofSeconds(5));
        menu(main, R.id.urdu);
        // The expected connect-button label after switching to the urdu item while connected.
        String urduConnected = "\u0631\u0627\u0628\u0637\u06c1 \u0645\u0646\u0633\u0644\u06a9 \u06be\u06d2";
        assertEquals(urduConnected, ((TextView) main.findViewById(R.id.connect_btn_id)).getText().toString());
        // The image beside the button switches to its disabled_text_urdu drawable as well.
        assertEquals(R.drawable.disabled_text_urdu, resId(((ImageView) main.findViewById(R.id.immobilzer_text_imageview)).getDrawable()));

        // A new launch shows the same language, so the choice is stored. The menu ticks urdu and
        // shows english unticked.
        main = launch();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(urduConnected, ((TextView) main.findViewById(R.id.connect_btn_id)).getText().toString());
        assertEquals(R.drawable.ic_check_box_24dp, resId(nav.getMenu().findItem(R.id.urdu).getIcon()));
        assertEquals(R.drawable.ic_check_box_outline_blank_24dp, resId(nav.getMenu().findItem(R.id.english).getIcon()));
        // Switching back restores the English label and image and swaps the two ticks.
        menu(main, R.id.english);
        assertEquals("Connected", ((TextView) main.findViewById(R.id.connect_btn_id)).getText().toString());
        assertEquals(R.drawable.disabled_text_english, resId(((ImageView) main.findViewById(R.id.immobilzer_text_imageview)).getDrawable()));
        assertEquals(R.drawable.ic_check_box_24dp, resId(nav.getMenu().findItem(R.id.english).getIcon()));
        assertEquals(R.drawable.ic_check_box_outline_blank_24dp, resId(nav.getMenu().findItem(R.id.urdu).getIcon()));
    }

    @Test
    public void menuOpensTheOtherScreens() {
        MainActivity main = start();
        menu(main, R.id.faqs);
        // menu only starts the next screen; Screens.follow takes it from main.
        AppCompatActivity faqs = Screens.follow(main, FAQsActivity.class);
        assertEquals("FAQs", faqs.getSupportActionBar().getTitle());
        assertTrue(texts(faqs.findViewById(R.id.faqs_text)).contains("What is the master key?"));
        menu(main, R.id.contact);
        AppCompatActivity contact = Screens.follow(main, ContactActivity.class);
        assertEquals("Contact Us", contact.getSupportActionBar().getTitle());
        assertTrue(texts(contact.findViewById(R.id.contact_text)).contains("support@vendor.example"));

        menu(main, R.id.other_smart_devices);
        OtherDevicesActivity other = Screens.follow(main, OtherDevicesActivity.class);
        assertEquals("Other Smart Devices", other.getSupportActionBar().getTitle());
        WebView web = other.findViewById(R.id.webview_id);
        assertEquals(OtherDevicesActivity.homeUrl, shadowOf(web).getLastLoadedUrl());
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called. Refreshing must stop once the page reports it has finished loading.
        SwipeRefreshLayout swipe = other.findViewById(R.id.swipelayout_otherActivity);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertTrue(swipe.isRefreshing());
        shadowOf(web).getWebViewClient().onPageFinished(web, OtherDevicesActivity.homeUrl);
        assertFalse(swipe.isRefreshing());
        // With two history entries, the first Back goes back inside the web view and keeps the
        // screen. Only the second Back finishes it.
        shadowOf(web).pushEntryToHistory(OtherDevicesActivity.homeUrl);
        shadowOf(web).pushEntryToHistory(OtherDevicesActivity.homeUrl + "page2");
        other.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(other.isFinishing());
        other.onBackPressed();
        assertTrue(other.isFinishing());

        menu(main, R.id.about);
        UnicornDevicesActivity about = Screens.follow(main, UnicornDevicesActivity.class);
        assertEquals("Example Company (Pvt.) Ltd.", about.getSupportActionBar().getTitle());
        // The link card starts an ACTION_VIEW intent. With activity checking on and nothing able
        // to handle that intent, a toast reports the failure instead.
        about.findViewById(R.id.WebLinkCardView1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        shadowOf(host.app).checkActivities(true);
        about.findViewById(R.id.WebLinkCardView1).performClick();
        assertEquals("A problem occurred while opening this link.", ShadowToast.getTextOfLatestToast());
        // Checking is switched back off so the later start is only recorded.
        shadowOf(host.app).checkActivities(false);

        menu(main, R.id.facebook_icon);
        // The last menu item starts an activity whose data string must contain the expected page
        // address.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("facebook.com/examplecompany"));
    }
}
