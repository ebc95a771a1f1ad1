/*
 * Drives MainActivity under Robolectric through its launcher intent. A shadow TelecomManager
 * counts ended calls, a ContentProvider serves contacts, the TelephonyManager shadow sets the call
 * state, and main-looper time moves forward in one-second steps. save writes preferences before
 * start, and start grants permissions and runs the full lifecycle. turn copies a user turning a
 * picker, and await polls for work done on background threads. Each test reads the intents the app
 * starts, in order, through nextStarted. The static end-call count is reset before every test.
 */
package me.lam.dialer;

import static android.Manifest.permission.ANSWER_PHONE_CALLS;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import util.ContactAdapter;

/**
 * Runs the app as its manifest joins it, with the test as the phone: it grants or refuses the
 * permissions, moves the call state and serves the contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.EndCallRecorder.class)
public class MainActivityTest {
    /**
     * The order matters: the launcher test compares it with the requested array, and each result
     * array below lines up with it by index.
     */
    private static final String[] PERMISSIONS = {READ_PHONE_STATE, READ_CONTACTS, CALL_PHONE, ANSWER_PHONE_CALLS};

    /** The phone's TelecomManager, counting the calls that it was asked to end. */
    @Implements(TelecomManager.class)
    public static final class EndCallRecorder extends ShadowTelecomManager {
        /**
         * Static, so tests can read it without reaching the shadow instance. setUp zeroes it so
         * one test's hang-ups never count in another.
         */
        static int endCalls;

        @Implementation
        @Override
        public boolean endCall() {
            endCalls++;
            // Reports success but leaves the call state alone; each test moves the state itself
            // with phone.
            return true;
        }
    }

    /** The phone's contacts: Bob has no phone flag, Alice one empty number. */
    public static final class ContactsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the contacts list is checked for by URI. Every other query is treated as a
            // lookup of one contact's phone numbers.
            if (uri.equals(Contacts.CONTENT_URI)) {
                final MatrixCursor cursor = new MatrixCursor(
                        new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
                cursor.addRow(new Object[]{1, "Alice", "1"});
                cursor.addRow(new Object[]{2, "Bob", "0"});
                cursor.addRow(new Object[]{3, "Carol", "1"});
                return cursor;
            }
            final MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER});
            // Indexed by contact _ID minus one, so ID 3 (Carol) gives {"555 0199"}. Bob's entry
            // exists, so his absence from the suggestions comes from his HAS_PHONE_NUMBER flag,
            // not from a lack of numbers.
            final String[][] numbers = {{"555 0100", ""}, {"555 0142"}, {"555 0199"}};
            // Expects the app to pass the contact ID as the first selection argument. A missing or
            // non-numeric argument would throw here.
            for (String number : numbers[Integer.parseInt(args[0]) - 1]) {
                cursor.addRow(new Object[]{number});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the framework that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept after start so tests can drive pause, resume and destroy later.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        EndCallRecorder.endCalls = 0;
    }

    /** Starts the screen from the launcher intent, as the phone does. */
    private void start(String... granted) {
        // Granted before the activity is built, so the permission checks made during create and
        // resume already see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // Building from the package's launcher intent proves the manifest declares the screen as
        // the launch entry.
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, resume and makes the window visible, all in one call.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Without all permissions the screen first opens the phone's permission request.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            // Consumes that request intent, so later nextStarted calls see only what the app
            // itself starts, such as call intents.
            nextStarted();
        }
    }

    private void save(String number, int redialMinute, int redialSecond, int endCallMinute,
            int endCallSecond, boolean speaker) {
        // Must run before start, because the screen reads these keys while it is created. apply
        // updates the in-memory values at once, so the read sees them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREF_KEY_PHONE_NUMBER", number)
                .putInt("PREF_KEY_REDIAL_MINUTE", redialMinute)
                .putInt("PREF_KEY_REDIAL_SECOND", redialSecond)
                .putInt("PREF_KEY_END_CALL_MINUTE", endCallMinute)
                .putInt("PREF_KEY_END_CALL_SECOND", endCallSecond)
                .putBoolean("PREF_KEY_SPEAKER", speaker)
                .apply();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Each pair is an included layout. number_picker holds the minutes and number_picker_right the
     * seconds, as the restore test shows with 2 and 15.
     */
    private NumberPicker picker(int pair, int id) {
        return activity.findViewById(pair).findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    /** Turns a picker as the user does: the value moves, then its listener hears of it. */
    private void turn(NumberPicker picker, int value) {
        final int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not notify its listener, so the change is delivered by hand
        // with the old and new values.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private void phone(int state) {
        // The shadow also tells the call-state listeners the app registered, which is how the
        // screen learns that a call started or ended.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
    }

    /** Lets time pass a second at a time, as the countdown reposts itself each second. */
    private void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Idling one second per step runs each one-second repost in turn. pass(3) therefore
            // runs three countdown ticks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 × 10 ms of real time. The contacts load and the filtering run on
        // worker threads, and only idling the main looper delivers their results.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true in time.
        assertTrue(done.getAsBoolean());
    }

    private void assertControls(boolean enabled) {
        // The end-call seconds picker stands in for all four pickers.
        for (View control : new View[]{view(R.id.phone_number_input), view(R.id.speaker_switch),
                view(R.id.start_btn), picker(R.id.end_call_minute, R.id.number_picker_right)}) {
            assertEquals(enabled, control.isEnabled());
        }
    }

    @Test
    public void launcherStartsTheAppAndAsksForThePermissions() {
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        start();

        assertTrue(activity.getApplication() instanceof MainApplication);
        // With nothing saved, both times default to 1 min 0 s.
        assertEquals("Redial after 1 min", text(R.id.redial_time_input_label));
        assertEquals("Hang up after 1 min", text(R.id.end_call_time_input_label));
        // All four permissions are requested together under request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void savedNumberTimesAndSpeakerAreRestored() {
        save("555 0100", 2, 15, 0, 45, true);
        start(PERMISSIONS);

        assertEquals("555 0100", text(R.id.phone_number_input));
        assertEquals(2, picker(R.id.redial_minute, R.id.number_picker).getValue());
        assertEquals(15, picker(R.id.redial_minute, R.id.number_picker_right).getValue());
        assertEquals(0, picker(R.id.end_call_minute, R.id.number_picker).getValue());
        assertEquals(45, picker(R.id.end_call_minute, R.id.number_picker_right).getValue());
        assertTrue(this.<CompoundButton>view(R.id.speaker_switch).isChecked());
        // 2 min 15 s shows both parts. The 0 min 45 s below drops the zero minutes.
        assertEquals("Redial after 2 min 15 s", text(R.id.redial_time_input_label));
        assertEquals("Hang up after 45 s", text(R.id.end_call_time_input_label));
    }

    @Test
    public void editsAreSavedAndTheLabelsFollow() {
        start(PERMISSIONS);
        // Setting the text alone is enough for the number to be saved.
        this.<TextView>view(R.id.phone_number_input).setText("555 0199");
        // The default is 1 min 0 s, so seconds at 20 reads "1 min 20 s". The end-call minutes set
        // to 3 read "3 min".
        turn(picker(R.id.redial_minute, R.id.number_picker_right), 20);
        turn(picker(R.id.end_call_minute, R.id.number_picker), 3);
        view(R.id.speaker_switch).performClick();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("555 0199", prefs.getString("PREF_KEY_PHONE_NUMBER", null));
        assertEquals(20, prefs.getInt("PREF_KEY_REDIAL_SECOND", -1));
        assertEquals(3, prefs.getInt("PREF_KEY_END_CALL_MINUTE", -1));
        assertTrue(prefs.getBoolean("PREF_KEY_SPEAKER", false));
        assertEquals("Redial after 1 min 20 s", text(R.id.redial_time_input_label));
        assertEquals("Hang up after 3 min", text(R.id.end_call_time_input_label));
    }

    @Test
    public void noPairRestsAtZero() {
        start(PERMISSIONS);
        // From 1:00, minutes at 0 would make 0:00, so the seconds jump to 30. Setting the seconds
        // to 0 then makes 0:00 again, and the minutes return to 1.
        turn(picker(R.id.redial_minute, R.id.number_picker), 0);
        assertEquals(30, picker(R.id.redial_minute, R.id.number_picker_right).getValue());
        turn(picker(R.id.redial_minute, R.id.number_picker_right), 0);
        assertEquals(1, picker(R.id.redial_minute, R.id.number_picker).getValue());
        turn(picker(R.id.end_call_minute, R.id.number_picker), 0);
        assertEquals(30, picker(R.id.end_call_minute, R.id.number_picker_right).getValue());
        turn(picker(R.id.end_call_minute, R.id.number_picker_right), 0);
        assertEquals(1, picker(R.id.end_call_minute, R.id.number_picker).getValue());
        assertEquals("Redial after 1 min", text(R.id.redial_time_input_label));
        assertEquals("Hang up after 1 min", text(R.id.end_call_time_input_label));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLabelsJoinMinutesAndSeconds() {
        // Minutes and seconds are joined with no spaces, and the zero minutes of 0:45 are dropped.
        save("", 1, 30, 0, 45, false);
        start(PERMISSIONS);
        assertEquals("1分钟30秒后重拨", text(R.id.redial_time_input_label));
        assertEquals("45秒后挂断", text(R.id.end_call_time_input_label));
    }

    @Test
    public void contactsLoadAndTypingOffersTheMatchingOnes() throws Exception {
        // Registered under the contacts authority before start, so the app's contact queries reach
        // this provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        start(PERMISSIONS);
        final AutoCompleteTextView input = view(R.id.phone_number_input);
        // The adapter is set only after the background load finishes.
        await(() -> input.getAdapter() != null);
        final ListAdapter contacts = input.getAdapter();
        assertTrue(contacts instanceof ContactAdapter);
        // Bob has no phone flag and Alice's empty number is skipped.
        assertEquals(2, contacts.getCount());
        // Alice's empty second number is skipped, so her first number stands.
        assertEquals(new Contact("Alice", "555 0100"), contacts.getItem(0));
        assertEquals(new Contact("Carol", "555 0199"), contacts.getItem(1));

        // "0199" appears only in Carol's number. Filtering runs off the main thread, hence the
        // wait.
        input.setText("0199");
        await(() -> contacts.getCount() == 1);
        assertEquals("Carol (555 0199)", contacts.getItem(0).toString());

        // Upper case still matches, since both sides are lowercased.
        input.setText("ALI");
        await(() -> contacts.getCount() == 1 && contacts.getItem(0).equals(new Contact("Alice", "555 0100")));
        // The drop-down must be shown, and the looper idled, before a row can be selected.
        input.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        input.setListSelection(0);
        input.performCompletion();
        // The field ends up holding only the number, not the row's "Alice (555 0100)" text.
        assertEquals("555 0100", input.getText().toString());
    }

    @Test
    public void refusedPermissionsShowTheErrorAndTheButtonsOnlyThat() {
        save("555 0100", 1, 0, 1, 0, false);
        start();
        // CALL_PHONE and ANSWER_PHONE_CALLS are refused here, which is enough for the error toast.
        activity.onRequestPermissionsResult(1, PERMISSIONS,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());

        // Cleared so each assert below must come from its own click.
        ShadowToast.reset();
        view(R.id.start_btn).performClick();
        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        view(R.id.hang_up_btn).performClick();
        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        // Neither button started anything while the call permissions were refused.
        assertNull(nextStarted());
    }

    @Test
    public void grantedPermissionsStartTheListenerAndTheContacts() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        start();
        // Calling the result callback by hand does not change what checkSelfPermission reports, so
        // the shadow is granted the permissions as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        // The controls disabling on OFFHOOK proves that the call-state listener was registered
        // after the grant.
        phone(CALL_STATE_OFFHOOK);
        assertControls(false);
        await(() -> this.<AutoCompleteTextView>view(R.id.phone_number_input).getAdapter() != null);
    }

    @Test
    public void refusedContactsAloneShowNoErrorAndStartStillDials() {
        save("555 0100", 1, 0, 1, 0, false);
        start();
        // A refusal of READ_CONTACTS alone gives no toast.
        activity.onRequestPermissionsResult(1, new String[]{READ_CONTACTS}, new int[]{PERMISSION_DENIED});
        assertNull(ShadowToast.getTextOfLatestToast());

        // Granted after the refusal, because start checks the call permissions at click time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_PHONE, ANSWER_PHONE_CALLS);
        view(R.id.start_btn).performClick();
        assertEquals(Intent.ACTION_CALL, nextStarted().getAction());
    }

    @Test
    public void startDialsTheNumberWithTheSpeakerChoice() {
        save("555 0100", 1, 0, 1, 0, true);
        start(PERMISSIONS);
        view(R.id.start_btn).performClick();

        final Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into the tel URI exactly as saved, space included.
        assertEquals(Uri.parse("tel:555 0100"), call.getData());
        assertTrue(call.getBooleanExtra(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false));
    }

    @Test
    public void startDialsNothingWithoutANumberOrTheCallPermission() {
        start(PERMISSIONS);
        // No number was saved, so nothing is dialled.
        view(R.id.start_btn).performClick();
        assertNull(nextStarted());

        // Now there is a number but no call permission, so the app shows the error instead of
        // dialling.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CALL_PHONE);
        this.<TextView>view(R.id.phone_number_input).setText("555 0100");
        view(R.id.start_btn).performClick();
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCycleHangsUpCountsDownAndDialsAgain() {
        // Redial after 0:03 and hang up after 0:05. The call ends 5 s after OFFHOOK, and the
        // redial comes 3 s after IDLE.
        save("555 0100", 0, 3, 0, 5, true);
        final AudioManager audio = app.getSystemService(AudioManager.class);
        final AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        final AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        // Lists the devices the shadow AudioManager offers, so the app can route to the speaker
        // and later back to the earpiece.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece));
        start(PERMISSIONS);
        view(R.id.start_btn).performClick();
        assertNotNull(nextStarted());

        phone(CALL_STATE_OFFHOOK);
        assertControls(false);
        // The wake lock is held for as long as the cycle runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        pass(1);
        // Speaker routing is checked only after a second has passed.
        assertTrue(audio.isSpeakerphoneOn());
        assertSame(speaker, audio.getCommunicationDevice());
        assertEquals(0, EndCallRecorder.endCalls);
        // 1 + 4 = 5 s into the call, so the timed hang-up fires now.
        pass(4);
        assertEquals(1, EndCallRecorder.endCalls);

        phone(CALL_STATE_IDLE);
        // Going IDLE turns the speaker off and routes audio back to the earpiece.
        assertFalse(audio.isSpeakerphoneOn());
        assertSame(earpiece, audio.getCommunicationDevice());
        // The countdown shows at once with the full 3 s, then drops by one each second.
        assertEquals(" (3) ", text(R.id.countdown_text));
        pass(1);
        assertEquals(" (2) ", text(R.id.countdown_text));
        assertNull(nextStarted());
        pass(2);
        assertEquals(" (0) ", text(R.id.countdown_text));
        // The redial comes when the countdown reaches 0, and the controls stay disabled.
        final Intent redial = nextStarted();
        assertEquals(Uri.parse("tel:555 0100"), redial.getData());
        assertControls(false);

        // The other side ends this call early; its timed hang-up must not end the next call.
        phone(CALL_STATE_OFFHOOK);
        // Taking OFFHOOK as time T, the early IDLE at T+1 starts a 3 s countdown, and the redial
        // comes at T+4.
        pass(1);
        phone(CALL_STATE_IDLE);
        pass(3);
        assertNotNull(nextStarted());
        phone(CALL_STATE_OFFHOOK);
        // The earlier call's hang-up would have fired at T+5, and the count still being 1 at T+8
        // shows it was cancelled. The next second is this call's fifth, so its own hang-up fires.
        pass(4);
        assertEquals(1, EndCallRecorder.endCalls);
        pass(1);
        assertEquals(2, EndCallRecorder.endCalls);
    }

    @Test
    public void hangUpEndsTheCallAndTheWholeCycle() {
        // Redial after 0:01, hang up after 0:02.
        save("555 0100", 0, 1, 0, 2, false);
        start(PERMISSIONS);
        view(R.id.start_btn).performClick();
        phone(CALL_STATE_OFFHOOK);
        // Ending the call by button and then going IDLE clears the countdown and enables the
        // controls, so no redial follows.
        view(R.id.hang_up_btn).performClick();
        assertEquals(1, EndCallRecorder.endCalls);
        phone(CALL_STATE_IDLE);
        assertEquals("", text(R.id.countdown_text));
        assertControls(true);

        // A second cycle redials once, then the user hangs up during the countdown.
        view(R.id.start_btn).performClick();
        // The first call is ended by its 2 s timer, goes IDLE and redials 1 s later. The second
        // call is also ended by its timer and then left at the start of its countdown.
        for (int call = 0; call < 2; call++) {
            phone(CALL_STATE_OFFHOOK);
            pass(2);
            phone(CALL_STATE_IDLE);
            pass(call == 0 ? 1 : 0);
        }
        // Dropped so that the final assertNull sees only what starts after the button press.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(" (1) ", text(R.id.countdown_text));
        view(R.id.hang_up_btn).performClick();
        // One from the first button press plus the two timed hang-ups, so the press during the
        // countdown ends no call.
        assertEquals(3, EndCallRecorder.endCalls);
        assertEquals("", text(R.id.countdown_text));
        assertControls(true);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Ten more seconds bring no redial, because the countdown was cancelled.
        pass(10);
        assertNull(nextStarted());
    }

    @Test
    public void aboutOpensTheHelpPage() {
        start(PERMISSIONS);
        shadowOf(activity).clickMenuItem(R.id.menu_item_about);
        final Intent help = nextStarted();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help page opens through a VIEW intent for a fixed address.
        assertEquals(Uri.parse("https://docs.example/document/redial-help/pub"), help.getData());
    }

    @Test
    public void backKeepsTheAppAndTheLifecycleReachesTheBanner() {
        save("555 0100", 0, 3, 0, 5, false);
        start(PERMISSIONS);
        final AdView banner = view(R.id.adView);
        // The banner received its ad request during setup.
        assertNotNull(banner.request);
        // Back leaves the activity running rather than finishing it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Pause and resume reach the banner through the screen's lifecycle.
        controller.pause();
        assertTrue(banner.paused);
        controller.resume();
        assertFalse(banner.paused);

        view(R.id.start_btn).performClick();
        nextStarted();
        phone(CALL_STATE_OFFHOOK);
        pass(5);
        phone(CALL_STATE_IDLE);
        // Destroyed in the middle of the countdown that follows a timed hang-up.
        controller.pause().stop().destroy();
        assertTrue(banner.destroyed);
        // No redial comes after destroy, and a later OFFHOOK no longer takes the wake lock.
        pass(10);
        assertNull(nextStarted());
        phone(CALL_STATE_OFFHOOK);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
