/*
 * Runs a redial loop: it places a call, hangs up after a set time and calls the same number again
 * after a set delay until the user stops it. The start button calls controller.start(), and the
 * controller was given placeCall as its callback; placeCall sets callInProgress and starts
 * ACTION_CALL. The phone state listener drives the rest: OFFHOOK schedules the timed hang-up, an
 * optional speaker switch and a wake lock, and IDLE starts a one-second countdown that calls
 * placeCall again at zero. endCall(true) from the hang-up button stops the loop. Every setting is
 * saved to the default SharedPreferences on each change and restored in bindViews.
 */
package me.lam.dialer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import util.CallScreenController;
import util.ContactAdapter;

public final class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, TextWatcher, NumberPicker.OnValueChangeListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private static final String PREF_KEY_PHONE_NUMBER = "PREF_KEY_PHONE_NUMBER";
    private static final String PREF_KEY_REDIAL_MINUTE = "PREF_KEY_REDIAL_MINUTE";
    private static final String PREF_KEY_REDIAL_SECOND = "PREF_KEY_REDIAL_SECOND";
    private static final String PREF_KEY_END_CALL_MINUTE = "PREF_KEY_END_CALL_MINUTE";
    private static final String PREF_KEY_END_CALL_SECOND = "PREF_KEY_END_CALL_SECOND";
    private static final String PREF_KEY_SPEAKER = "PREF_KEY_SPEAKER";

    /**
     * Created in onCreate with placeCall as its callback; onPause, onResume and onDestroy forward
     * to it.
     */
    private CallScreenController controller;
    /**
     * ANSWER_PHONE_CALLS is added on Android P and later in both hasAllPermissions and
     * requestPermissions, so those two lists must stay alike.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE
    };

    private AutoCompleteTextView phoneNumberInput;
    private TextView redialLabel;
    private MaterialNumberPicker redialMinutePicker;
    private MaterialNumberPicker redialSecondPicker;
    private TextView endCallLabel;
    private MaterialNumberPicker endCallMinutePicker;
    private MaterialNumberPicker endCallSecondPicker;
    private SwitchCompat speakerSwitch;
    private View startButton;
    private View hangUpButton;
    private TextView countdownText;

    /**
     * Set lazily in listenPhoneState; endCall reads its call state, so endCall relies on
     * listenPhoneState having run first.
     */
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private PowerManager.WakeLock wakeLock;

    /**
     * True from placeCall until endCall(true); tells the listener whether an OFFHOOK or IDLE
     * belongs to the redial loop or to some other call.
     */
    private boolean callInProgress;
    /**
     * Set when READ_PHONE_STATE, CALL_PHONE or ANSWER_PHONE_CALLS is denied and never cleared
     * here; while true, both buttons only show the error toast.
     */
    private boolean permissionDenied;
    /**
     * Seconds left before the next redial: loaded from the redial pickers on each OFFHOOK and
     * reduced by one per tick of countdownRunnable.
     */
    private long remainingSeconds;
    /**
     * All three runnables are posted here, so removeCallbacksAndMessages(null) cancels every
     * pending step of the loop.
     */
    private Handler handler;

    private void placeCall() {
        final String phoneNumber = phoneNumberInput.getText().toString();
        if (TextUtils.isEmpty(phoneNumber))
            return;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
        {
            // A missing ANSWER_PHONE_CALLS only shows the toast and the call is still placed,
            // because dialing needs only CALL_PHONE; that permission matters only for the fallback
            // hang-up in endCall.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                showPermissionError();
            }
            // Set before the call starts so that the OFFHOOK that follows is treated as part of
            // the loop.
            callInProgress = true;
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            intent.putExtra(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, speakerSwitch.isChecked());
            startActivity(intent);
        } else {
            showPermissionError();
        }
    }

    /**
     * With complete true (hang-up button) the whole loop is reset before the call is ended; with
     * false (timed hang-up) only the call ends, and the IDLE handler then starts the redial
     * countdown.
     */
    private void endCall(boolean complete) {
        if (complete) {
            callInProgress = false;
            remainingSeconds = 0;
            countdownText.setText(null);
            handler.removeCallbacksAndMessages(null);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            setControlsEnabled(true);
        }
        // No active call means nothing to end; with complete true the loop state has already been
        // reset above.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            return;
        }
        try {
            // Gets the telephony service binder from ServiceManager through reflection and asks
            // ITelephony to end the call.
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            IBinder binder = (IBinder) getService.invoke(null, Context.TELEPHONY_SERVICE);
            if (binder == null)
                return;
            ITelephony telephony = ITelephony.Stub.asInterface(binder);
            if (telephony != null)
                telephony.endCall();
        } catch (Throwable e) {
            // If the reflective path throws for any reason, TelecomManager.endCall is tried
            // instead, but only on P and later with ANSWER_PHONE_CALLS granted; otherwise the call
            // continues.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                    TelecomManager telecomService = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                    if (telecomService != null) {
                        telecomService.endCall();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void loadContacts() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The adapter is set later, in onContactsLoaded, when the background load finishes.
            Contact.loadContacts(this, this::onContactsLoaded);
        } else {
            showPermissionError();
        }
    }

    @SuppressWarnings("deprecation")
    private void listenPhoneState() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            }
            // Registers at most once, so a second call from the permission result does not add a
            // duplicate listener.
            if (phoneStateListener == null) {
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String phoneNumber) {
                        switch (state) {
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                // Controls are locked for any call, even one outside the loop, and
                                // are unlocked again on IDLE.
                                setControlsEnabled(false);
                                if (callInProgress) {
                                    countdownText.setText(null);
                                    // For example, redial pickers 1:30 and end-call pickers 0:45
                                    // give remainingSeconds 90 and a hang-up after 45000 ms.
                                    remainingSeconds = redialMinutePicker.getValue() * 60L + redialSecondPicker.getValue();
                                    long hangUpInMillis = endCallMinutePicker.getValue() * 60 * 1000L + endCallSecondPicker.getValue() * 1000L;
                                    handler.postDelayed(hangUpRunnable, hangUpInMillis);
                                    if (speakerSwitch.isChecked()) {
                                        // The speaker switch waits 1000 ms, or 500 ms when the
                                        // hang-up is due within one second, so with end-call 0:01
                                        // the speaker switch runs at 500 ms, before the hang-up at
                                        // 1000 ms.
                                        handler.postDelayed(speakerRunnable, hangUpInMillis <= 1000 ? 500 : 1000);
                                    }
                                    // Keeps the CPU awake so the handler timers still fire with
                                    // the screen off; the lock is not reference-counted, so
                                    // acquiring it on every redial still needs only one release.
                                    wakeLock.acquire();
                                }
                                break;
                            case TelephonyManager.CALL_STATE_RINGING:
                                break;
                            case TelephonyManager.CALL_STATE_IDLE:
                                if (callInProgress) {
                                    // When the other side ends the call early, its timed hang-up
                                    // and speaker switch are still pending: drop them so that
                                    // they cannot reach the next call.
                                    handler.removeCallbacks(hangUpRunnable);
                                    handler.removeCallbacks(speakerRunnable);
                                    // Returns audio to normal and to the earpiece so the speaker
                                    // set by speakerRunnable does not carry into the next call.
                                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                                    audioManager.setSpeakerphoneOn(false);
                                    audioManager.setMode(AudioManager.MODE_NORMAL);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        selectAudioDevice(MainActivity.this, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                                    }
                                    // A positive count shows the remaining seconds and starts the
                                    // one-second ticks; zero means no redial is due, so the wake
                                    // lock is released and the controls come back.
                                    if (remainingSeconds > 0) {
                                        countdownText.setText(" (" + remainingSeconds + ") ");
                                        handler.postDelayed(countdownRunnable, 1000);
                                    } else {
                                        if (wakeLock.isHeld()) {
                                            wakeLock.release();
                                        }
                                        setControlsEnabled(true);
                                    }
                                } else {
                                    if (wakeLock.isHeld()) {
                                        wakeLock.release();
                                    }
                                    setControlsEnabled(true);
                                }
                                break;
                        }
                    }
                };
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } else {
            showPermissionError();
        }
    }

    private boolean hasAllPermissions() {
        // Below Android M permissions are granted at install, so the check always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>(Arrays.asList(REQUIRED_PERMISSIONS));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
            }
            boolean hasAll = true;
            for (final String permission : permissions) {
                // Checks every permission without stopping at the first missing one; any single
                // denial makes the result false.
                hasAll &= ContextCompat.checkSelfPermission(this,
                        permission) == PackageManager.PERMISSION_GRANTED;
            }
            return hasAll;
        }
        return true;
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void requestPermissions() {
        if (hasAllPermissions()) {
            listenPhoneState();
            loadContacts();
        } else {
            List<String> permissions = new ArrayList<>(Arrays.asList(REQUIRED_PERMISSIONS));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
            }
            // Request code 1 is the one onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
        }
    }

    private void onContactsLoaded(List<Contact> contacts) {
        phoneNumberInput.setAdapter(new ContactAdapter(this, R.layout.contact_item, contacts));
    }

    /**
     * Callers check for Android S before calling, hence the lint suppression; every device of the
     * matching type is selected in turn, so the last match wins.
     */
    @SuppressLint("NewApi")
    private void selectAudioDevice(Context context, int deviceType) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        List<AudioDeviceInfo> devList = audioManager.getAvailableCommunicationDevices();
        for (AudioDeviceInfo device : devList) {
            if (device.getType() == deviceType) {
                audioManager.setCommunicationDevice(device);
            }
        }
    }

    /**
     * Runs from speakerRunnable after OFFHOOK: sets the in-call mode first, then turns the speaker
     * on, and on S and later also selects the built-in speaker.
     */
    private void enableSpeakerphone() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            selectAudioDevice(this, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        }
    }

    /**
     * Ends only the current call; the loop carries on through the IDLE handler.
     */
    private void hangUp() {
        endCall(false);
    }

    /**
     * Called on every text change, picker change and switch toggle; apply writes in the
     * background.
     */
    private void savePreferences() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit()
                .putString(PREF_KEY_PHONE_NUMBER, phoneNumberInput.getText().toString())
                .putInt(PREF_KEY_REDIAL_MINUTE, redialMinutePicker.getValue())
                .putInt(PREF_KEY_REDIAL_SECOND, redialSecondPicker.getValue())
                .putInt(PREF_KEY_END_CALL_MINUTE, endCallMinutePicker.getValue())
                .putInt(PREF_KEY_END_CALL_SECOND, endCallSecondPicker.getValue())
                .putBoolean(PREF_KEY_SPEAKER, speakerSwitch.isChecked())
                .apply();
    }

    /**
     * For example, 1 minute and 5 seconds gives the minute text, a space (none when the language
     * is "zh") and the second text, placed into end_call_time; a zero part is left out.
     */
    private void updateEndCallLabel() {
        int minute = endCallMinutePicker.getValue();
        int second = endCallSecondPicker.getValue();
        if (minute == 0)
            endCallLabel.setText(
                    getString(R.string.end_call_time, second + getString(R.string.seconds)));
        else if (second == 0)
            endCallLabel.setText(
                    getString(R.string.end_call_time, minute + getString(R.string.minutes)));
        else
            endCallLabel.setText(
                    getString(R.string.end_call_time, minute + getString(R.string.minutes)
                            + (Locale.getDefault().getLanguage().equals("zh") ? "" : " ")
                            + second + getString(R.string.seconds)));
    }

    /**
     * Builds the redial text the same way as updateEndCallLabel, using the redial pickers and
     * redial_after.
     */
    private void updateRedialLabel() {
        int minute = redialMinutePicker.getValue();
        int second = redialSecondPicker.getValue();
        if (minute == 0)
            redialLabel.setText(
                    getString(R.string.redial_after, second + getString(R.string.seconds)));
        else if (second == 0)
            redialLabel.setText(
                    getString(R.string.redial_after, minute + getString(R.string.minutes)));
        else
            redialLabel.setText(
                    getString(R.string.redial_after, minute + getString(R.string.minutes)
                            + (Locale.getDefault().getLanguage().equals("zh") ? "" : " ")
                            + second + getString(R.string.seconds)));
    }

    /**
     * The hang-up button is left out so it stays usable during a call.
     */
    private void setControlsEnabled(boolean enabled) {
        phoneNumberInput.setEnabled(enabled);
        redialMinutePicker.setEnabled(enabled);
        redialSecondPicker.setEnabled(enabled);
        endCallMinutePicker.setEnabled(enabled);
        endCallSecondPicker.setEnabled(enabled);
        speakerSwitch.setEnabled(enabled);
        startButton.setEnabled(enabled);
    }

    private void setListeners() {
        phoneNumberInput.setOnItemSelectedListener(this);
        phoneNumberInput.setOnItemClickListener(this);
        phoneNumberInput.addTextChangedListener(this);
        redialMinutePicker.setOnValueChangedListener(this);
        redialSecondPicker.setOnValueChangedListener(this);
        endCallMinutePicker.setOnValueChangedListener(this);
        endCallSecondPicker.setOnValueChangedListener(this);
        speakerSwitch.setOnCheckedChangeListener(this);
        startButton.setOnClickListener(this);
        hangUpButton.setOnClickListener(this);
    }

    /**
     * Restoring saved values here triggers no save, because onCreate runs bindViews before
     * setListeners. Each setting's minute and second pickers are two children of one container.
     */
    private void bindViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // @formatter:off
        phoneNumberInput = findViewById(R.id.phone_number_input);
        // Contact suggestions appear after the first typed character.
        phoneNumberInput.setThreshold(1);
        redialLabel = findViewById(R.id.redial_time_input_label);
        redialMinutePicker = findViewById(R.id.redial_minute).findViewById(R.id.number_picker);
        redialSecondPicker = findViewById(R.id.redial_minute).findViewById(R.id.number_picker_right);
        endCallLabel = findViewById(R.id.end_call_time_input_label);
        endCallMinutePicker = findViewById(R.id.end_call_minute).findViewById(R.id.number_picker);
        endCallSecondPicker = findViewById(R.id.end_call_minute).findViewById(R.id.number_picker_right);
        speakerSwitch = findViewById(R.id.speaker_switch);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only keys already saved overwrite the layout's defaults, so the getInt and getBoolean
        // defaults are never used.
        if (prefs.contains(PREF_KEY_PHONE_NUMBER)) {
            phoneNumberInput.setText(prefs.getString(PREF_KEY_PHONE_NUMBER, null));
            phoneNumberInput.setSelection(phoneNumberInput.getText().length());
        }
        if (prefs.contains(PREF_KEY_REDIAL_MINUTE)) {
            redialMinutePicker.setValue(prefs.getInt(PREF_KEY_REDIAL_MINUTE, redialMinutePicker.getMinValue() + 1));
        }
        if (prefs.contains(PREF_KEY_REDIAL_SECOND)) {
            redialSecondPicker.setValue(prefs.getInt(PREF_KEY_REDIAL_SECOND, redialSecondPicker.getMinValue()));
        }
        if (prefs.contains(PREF_KEY_END_CALL_MINUTE)) {
            endCallMinutePicker.setValue(prefs.getInt(PREF_KEY_END_CALL_MINUTE, endCallMinutePicker.getMinValue() + 1));
        }
        if (prefs.contains(PREF_KEY_END_CALL_SECOND)) {
            endCallSecondPicker.setValue(prefs.getInt(PREF_KEY_END_CALL_SECOND, endCallSecondPicker.getMinValue()));
        }
        if (prefs.contains(PREF_KEY_SPEAKER)) {
            speakerSwitch.setChecked(prefs.getBoolean(PREF_KEY_SPEAKER, false));
        }
        startButton = findViewById(R.id.start_btn);
        hangUpButton = findViewById(R.id.hang_up_btn);
        countdownText = findViewById(R.id.countdown_text);
        // @formatter:on
    }

    private void showPermissionError() {
        Toast.makeText(this, R.string.permission_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Kept as fields so that removeCallbacks can cancel exactly these instances.
     */
    private final Runnable speakerRunnable = () -> {
        enableSpeakerphone();
    };

    private final Runnable hangUpRunnable = () -> {
        hangUp();
    };

    /**
     * For example, remainingSeconds 3 shows 2, 1 and 0 one second apart and then redials at 0;
     * once endCall(true) clears callInProgress, a pending tick does nothing and stops the chain.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (callInProgress) {
                remainingSeconds--;
                countdownText.setText(" (" + remainingSeconds + ") ");
                if (remainingSeconds == 0) {
                    placeCall();
                } else if (remainingSeconds > 0) {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void afterTextChanged(Editable s) {
        savePreferences();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the listener, timers and wake
        // lock keep the loop running.
        moveTaskToBack(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        savePreferences();
    }

    @Override
    public void onClick(View v) {
        // While a required permission is denied, neither button acts.
        if (permissionDenied) {
            showPermissionError();
        } else
            if (v == startButton) {
                controller.start();
        } else if (v == hangUpButton) {
                endCall(true);
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        controller = new CallScreenController(this, () -> placeCall());
        controller.setUp(R.id.adView);
        // A partial wake lock keeps only the CPU running, which is enough for the handler timers
        // during a call.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                MainActivity.class.getCanonicalName());
        // Every OFFHOOK of the cycle acquires it, and the single release at its end must free it.
        wakeLock.setReferenceCounted(false);
        // Bound to the main thread's looper, so the runnables can touch views.
        handler = new Handler();
        // Views must exist before listeners are attached and before the labels read the pickers;
        // requestPermissions comes last because its callbacks use them.
        bindViews();
        setListeners();
        updateRedialLabel();
        updateEndCallLabel();
        requestPermissions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        controller.destroy();
        // Removes pending hang-up, speaker and countdown steps, and stops call-state events, so
        // nothing touches this activity after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact contact = (Contact) parent.getItemAtPosition(position);
        // Replacing the text fires afterTextChanged, which saves the chosen number.
        phoneNumberInput.setText(contact.number);
        phoneNumberInput.setSelection(contact.number.length());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // ignored
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Hides the keyboard through hideKeyboard when the suggestion list loses its selection.
        hideKeyboard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_about) {
            // Opens the help page in a viewer app.
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://docs.example/document/redial-help/pub"));
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        controller.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
            @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // Results are handled in request order, and a denied READ_PHONE_STATE, CALL_PHONE or
            // ANSWER_PHONE_CALLS returns at once, so later entries are skipped; a denied
            // READ_PHONE_STATE therefore also skips loading contacts. A denied READ_CONTACTS only
            // leaves the suggestions empty.
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];

                if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        listenPhoneState();
                    } else {
                        showPermissionError();
                        permissionDenied = true;
                        return;
                    }
                } else if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        loadContacts();
                    }
                } else if (Manifest.permission.CALL_PHONE.equals(permission)
                    || Manifest.permission.ANSWER_PHONE_CALLS.equals(permission)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        showPermissionError();
                        permissionDenied = true;
                        return;
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.resume();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Prevents a 0:00 setting: moving a minute picker to 0 while its seconds are 0 sets the
        // seconds to half their maximum, rounded (a maximum of 59 gives round(29.5) = 30).
        if (picker == redialMinutePicker) {
            final int minute = redialMinutePicker.getValue();
            final int second = redialSecondPicker.getValue();
            if (minute == 0 && second == 0) {
                redialSecondPicker.setValue(Math.round(redialSecondPicker.getMaxValue() / 2f));
                redialSecondPicker.setTag(new Object());
            }
        } else if (picker == redialSecondPicker) {
            final int minute = redialMinutePicker.getValue();
            final int second = redialSecondPicker.getValue();
            if (minute == 0 && second == 0) {
                // Moving a seconds picker to 0 while its minutes are 0 sets the minutes to one
                // above their minimum.
                redialMinutePicker.setValue(redialMinutePicker.getMinValue() + 1);
                redialMinutePicker.setTag(new Object());
            }
        } else if (picker == endCallMinutePicker) {
            final int minute = endCallMinutePicker.getValue();
            final int second = endCallSecondPicker.getValue();
            if (minute == 0 && second == 0) {
                endCallSecondPicker.setValue(Math.round(endCallSecondPicker.getMaxValue() / 2f));
                endCallSecondPicker.setTag(new Object());
            }
        } else if (picker == endCallSecondPicker) {
            final int minute = endCallMinutePicker.getValue();
            final int second = endCallSecondPicker.getValue();
            if (minute == 0 && second == 0) {
                endCallMinutePicker.setValue(endCallMinutePicker.getMinValue() + 1);
                endCallMinutePicker.setTag(new Object());
            }
        }
        // Labels and saved values are refreshed after any picker change, including the corrections
        // above.
        updateRedialLabel();
        updateEndCallLabel();
        savePreferences();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }
}
