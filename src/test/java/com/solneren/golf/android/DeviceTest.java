/*
 * Robolectric tests that drive the game activity through its native-method bridge and platform
 * callbacks, then check what reached the engine: Launch.engine gives the last value a named native
 * received and Launch.count how many calls it has had. Each test starts the app through
 * Launch.app, which runs the splash launcher and then the Golf activity through create, start and
 * resume. Counts are read before an action and asserted as deltas, so earlier calls do not affect
 * the checks. The helpers build single-pointer motion events, find the keyboard's edit field in
 * the view tree, and feed a permission answer back into the activity.
 */
package com.solneren.golf.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solneren.android.core.PDEditText;
import com.solneren.android.core.PDNativeMethods;
import com.solneren.android.core.PDPermissionActivity;
import com.solneren.android.core.PDSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Input, soft keyboard, message box, device facts, identity, store, files, email, permissions. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Builds a one-pointer event with pointer id 0 at (x, y); the tool type lets the same helper
     * make both finger touches and mouse hovers.
     */
    private static MotionEvent touch(int action, int toolType, float x, float y) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        p.toolType = toolType;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        // Pointer count 1, then zero meta and button state, precision 1 on both axes, and zero
        // device id, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {p},
                new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Depth-first search that checks the root itself first and returns the first PDEditText found,
     * or null when there is none; the keyboard tests use the null result to prove the field was
     * removed.
     */
    private static PDEditText field(View view) {
        if (view instanceof PDEditText) {
            return (PDEditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PDEditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Touches, keys and Chromebook mouse hover reach JNISetPointer / JNIInputEvent. */
    @Test
    public void input() {
        Golf golf = Launch.app().get();
        PDSurfaceView view = golf.getSurfaceView();

        // Baseline, so the assertions below measure only the calls made by this touch sequence.
        int pointers = Launch.count("JNISetPointer");
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 100, 200)));
        // one pointer's slot, then the active count last
        assertEquals(pointers + 2, Launch.count("JNISetPointer"));
        // The last call recorded is the active-count one, so the 1 in second place is the single
        // finger now down.
        assertEquals("-1,1,0,0,0,0,0,0", Launch.engine("JNISetPointer"));
        // Lifting the finger adds just one call, the count call, now carrying 0.
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, 100, 200));
        assertEquals(pointers + 3, Launch.count("JNISetPointer"));
        assertEquals("-1,0,0,0,0,0,0,0", Launch.engine("JNISetPointer"));

        // KEYCODE_C is eAND_KEY_A + 2 = 16; down sends 1, up sends 0; unmapped keys go to the system
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_C, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C)));
        assertEquals("16,1,0", Launch.engine("JNIInputEvent"));
        assertTrue(view.onKeyUp(KeyEvent.KEYCODE_C, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C)));
        assertEquals("16,0,0", Launch.engine("JNIInputEvent"));
        // The expected code is built from the enum's ordinal, so the check follows any reordering
        // of eANDInputEvent.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals(PDSurfaceView.eANDInputEvent.eAND_DPAD_LEFT_ON.ordinal() + ",1,0", Launch.engine("JNIInputEvent"));
        // Volume-up returns false and must send nothing; the baseline taken just before proves no
        // JNIInputEvent call was made.
        int keys = Launch.count("JNIInputEvent");
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(keys, Launch.count("JNIInputEvent"));

        // mouse hover: no pointer outside a Chromebook, zero pointers on one
        pointers = Launch.count("JNISetPointer");
        // Mouse hover with the default device name sends no pointer call.
        view.onGenericMotionEvent(touch(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.TOOL_TYPE_MOUSE, 5, 6));
        assertEquals(pointers, Launch.count("JNISetPointer"));
        // With this device name set, the same hover sends exactly one call, whose active count is
        // 0.
        ShadowBuild.setDevice("eve_cheets");
        view.onGenericMotionEvent(touch(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.TOOL_TYPE_MOUSE, 5, 6));
        assertEquals(pointers + 1, Launch.count("JNISetPointer"));
        assertEquals("-1,0,0,0,0,0,0,0", Launch.engine("JNISetPointer"));
    }

    /** The keyboard opens on a hidden field; typed text, return and close reach the engine. */
    @Test
    public void softKeyboard() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        InputMethodManager imm = (InputMethodManager) golf.getSystemService(Context.INPUT_METHOD_SERVICE);

        // the second value is the length limit, the sixth the input type (1 = email)
        nm.JAVA_KeyboardInit("hello world", 5, 0, 0, 0, 1, 0);
        // Runs the main-looper tasks queued by JAVA_KeyboardInit; the view-tree search only finds
        // the field after that.
        Launch.idle();
        EditText field = field(golf.getWindow().getDecorView());
        assertNotNull(field);
        assertTrue(field.hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType());
        // Read returns 1 while the field is open and pushes its text; with a limit of 5, "hello
        // world" comes back as "hello".
        assertEquals(1, nm.JAVA_KeyboardRead());
        assertEquals("hello", Launch.engine("keyboardResult"));

        field.setText("typed");
        assertEquals(1, nm.JAVA_KeyboardRead());
        assertEquals("typed", Launch.engine("keyboardResult"));
        // The limit also applies to engine-set text: "set by engine" is cut to its first five
        // characters, "set b".
        nm.JAVA_KeyboardSetText("set by engine");
        Launch.idle();
        nm.JAVA_KeyboardRead();
        assertEquals("set b", Launch.engine("keyboardResult"));

        // The height read is pushed to the engine, and here it reports "0".
        nm.JAVA_KeyboardReadHeight();
        assertEquals("0", Launch.engine("JNIkeyboardHeight"));

        // Done: the engine hears the return key; exit-on-return (1 in the params) closes the field
        int returns = Launch.count("keyboardReturn");
        // Surrounding spaces are there to show the result is trimmed: " ok " is read back as "ok".
        field.setText(" ok ");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(returns + 1, Launch.count("keyboardReturn"));
        // Closing on return both removes the field from the window and hides the soft input; Read
        // then returns 0 while still pushing the final text.
        assertNull(field(golf.getWindow().getDecorView()));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(0, nm.JAVA_KeyboardRead());
        assertEquals("ok", Launch.engine("keyboardResult"));

        // a second session, plain text (type 0), ended by JAVA_KeyboardClose: the trimmed text
        nm.JAVA_KeyboardInit("", 20, 0, 0, 0, 0, 0);
        Launch.idle();
        field = field(golf.getWindow().getDecorView());
        // Type 0 gives plain TYPE_CLASS_TEXT, with no email variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
        field.setText("  name  ");
        nm.JAVA_KeyboardClose();
        Launch.idle();
        assertNull(field(golf.getWindow().getDecorView()));
        assertEquals(0, nm.JAVA_KeyboardRead());
        assertEquals("name", Launch.engine("keyboardResult"));
    }

    /** One press gives one messageBoxResult; a box opens after the last closed; Back is the second button. */
    @Test
    public void messageBox() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();

        // Baseline so the checks below count exactly one result per box.
        int results = Launch.count("messageBoxResult");
        nm.JAVA_MessageBox("Title", "Body", "Yes", "No");
        Launch.idle();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(box.isShowing());
        assertEquals("Title", shadowOf(box).getTitle().toString());
        assertEquals("Body", shadowOf(box).getMessage().toString());
        // a second box while one is shown is dropped
        nm.JAVA_MessageBox("Other", "Body", "OK", null);
        Launch.idle();
        // The same dialog object is still the latest, so the second request opened no box.
        assertSame(box, ShadowAlertDialog.getLatestAlertDialog());
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertFalse(box.isShowing());
        assertEquals(results + 1, Launch.count("messageBoxResult"));
        // The positive (first) button reports "1".
        assertEquals("1", Launch.engine("messageBoxResult"));

        nm.JAVA_MessageBox("Title", "Body", "Yes", "No");
        Launch.idle();
        box = ShadowAlertDialog.getLatestAlertDialog();
        box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launch.idle();
        assertEquals(results + 2, Launch.count("messageBoxResult"));
        // The negative (second) button reports "2".
        assertEquals("2", Launch.engine("messageBoxResult"));

        nm.JAVA_MessageBox("Title", "Body", "Yes", "No");
        Launch.idle();
        box = ShadowAlertDialog.getLatestAlertDialog();
        // Both the down and the up of Back are sent, since a dialog cancels on Back only when it
        // sees the key released after it was pressed.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Launch.idle();
        assertFalse(box.isShowing());
        assertEquals(results + 3, Launch.count("messageBoxResult"));
        // Back reports "2", the same as the second button, and still gives only one result.
        assertEquals("2", Launch.engine("messageBoxResult"));
    }

    /** Platform, locale, time, memory, network and Chromebook facts. */
    @Test
    public void deviceFacts() throws Exception {
        // The device name and locale are set before launch, so the Chromebook flag the app sends
        // at start is "1".
        ShadowBuild.setDevice("eve_cheets");
        RuntimeEnvironment.setQualifiers("fr-rFR");
        // The default time zone is JVM-wide, so it is saved here and restored in finally to keep
        // other tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Golf golf = Launch.app().get();
            PDNativeMethods nm = golf.getNativeMethods();
            assertEquals("1", Launch.engine("ANDSetChromebook"));

            assertEquals(Build.VERSION.SDK_INT, nm.JAVA_GetAPI());
            // The platform code reads 0 in this setup.
            assertEquals(0, nm.JAVA_GetAndroidPlatform());
            assertEquals(Build.MANUFACTURER, nm.JAVA_GetDeviceManufacturer());
            assertEquals(Build.MODEL, nm.JAVA_GetSysString(0));
            assertEquals(Build.BRAND, nm.JAVA_GetSysString(1));
            assertEquals(Build.VERSION.RELEASE, nm.JAVA_GetSysString(2));
            // Index 3 is the locale as a language-country tag, from the fr-rFR qualifier; index 4
            // has no entry and returns null.
            assertEquals("fr-FR", nm.JAVA_GetSysString(3));
            assertNull(nm.JAVA_GetSysString(4));
            assertEquals("FR", nm.JAVA_GetCountryCode());
            assertEquals("EUR", nm.JAVA_GetCurrencyCode());

            // Kolkata is UTC+5:30, so the offset in seconds is 5.5 × 3600 = 19800.
            assertEquals(19800, nm.JAVA_GetTimeZone());
            // Unix time is in seconds as a double, allowed to differ from the clock by up to 2
            // seconds.
            assertEquals(System.currentTimeMillis() / 1000.0, nm.JAVA_GetUnixTime(), 2);
            int start = nm.JAVA_GetMSTimer();
            Thread.sleep(30);
            // A 30 ms sleep must advance the timer by at least 30000, so the test expects 1000 or
            // more ticks per millisecond.
            assertTrue(nm.JAVA_GetMSTimer() - start >= 30000);

            assertTrue(nm.JAVA_GetPhysMem() > 0);
            // 1000 blocks in all, 600 free and 512 available; the expected figure uses the
            // available ones with 4096-byte blocks: 512 × 4096 = 2097152 bytes, which is 2 MB, not
            // the 2 that 600 blocks would also round to by chance.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 512);
            assertEquals(512 * 4096 / 1048576, nm.JAVA_GetFreeSpaceMb());

            ConnectivityManager cm = (ConnectivityManager) golf.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            // Set by reflection so the shadow network's getTypeName returns "WIFI", as a real
            // Wi-Fi NetworkInfo's would.
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            // Clearing first leaves this Wi-Fi network as the only one the connectivity manager
            // reports.
            shadowOf(cm).clearAllNetworks();
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
            shadowOf(cm).setActiveNetworkInfo(wifi);
            assertEquals(1, nm.JAVA_GetNetworkReachable());
            assertEquals(1, nm.JAVA_NetworkIsWifi());
            shadowOf(wifi).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
            // Disconnected and with no active network, both reachability and Wi-Fi read 0.
            shadowOf(cm).setActiveNetworkInfo(null);
            assertEquals(0, nm.JAVA_GetNetworkReachable());
            assertEquals(0, nm.JAVA_NetworkIsWifi());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The install id persists, the engine may replace it, the advertising and android ids. */
    @Test
    public void identity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Written before launch so the Android id is in place when the app reads it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ActivityController<Golf> controller = Launch.app();
        PDNativeMethods nm = controller.get().getNativeMethods();

        String pid = nm.JAVA_GetDeviceId();
        // The install id is 36 characters long.
        assertEquals(36, pid.length());
        // The same id is also in the value store under DEVICE_ID and returned by the Fv getter.
        assertEquals(pid, nm.JAVA_GetValue("DEVICE_ID"));
        assertEquals(pid, nm.JAVA_GetDeviceIdFv());
        assertEquals("a1b2c3d4e5f60718", nm.JAVA_GetDeviceAndroidId());

        // the advertising id is read on a background thread
        String advertising = null;
        // Polls up to 100 times, 20 ms apart (about 2 s), until the stored advertising id matches
        // what the bridge returns.
        for (int i = 0; i < 100 && (advertising == null || !advertising.equals(nm.JAVA_GetDeviceIdFa())); i++) {
            Thread.sleep(20);
            advertising = app.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).getString("id", null);
        }
        assertNotNull(advertising);
        assertEquals(advertising, nm.JAVA_GetDeviceIdFa());
        assertNotEquals(pid, advertising);

        // the same id on the next launch, until the engine sets its own
        Launch.destroy(controller);
        controller = Launch.app();
        assertEquals(pid, controller.get().getNativeMethods().JAVA_GetDeviceId());
        controller.get().getNativeMethods().JAVA_SetDeviceId("engine-id");
        Launch.destroy(controller);
        controller = Launch.app();
        assertEquals("engine-id", controller.get().getNativeMethods().JAVA_GetDeviceId());
        // an empty id, made at run time as JNI makes it, gets a new one at the next start
        controller.get().getNativeMethods().JAVA_SetDeviceId(new String(""));
        Launch.destroy(controller);
        // After the empty id, the next start makes a fresh 36-character id.
        assertEquals(36, Launch.app().get().getNativeMethods().JAVA_GetDeviceId().length());
    }

    /** Values stored by the engine come back; a missing key reads as "". */
    @Test
    public void keyValueStore() {
        PDNativeMethods nm = Launch.app().get().getNativeMethods();
        nm.JAVA_StoreValue("level", "12");
        assertEquals("12", nm.JAVA_GetValue("level"));
        // The value lands in shared preferences named after the package, under the same key.
        assertEquals("12", RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.solneren.golf.android", Context.MODE_PRIVATE).getString("level", null));
        // A key that was never stored reads as an empty string, not null.
        assertEquals("", nm.JAVA_GetValue("never-stored"));
    }

    /** Dirs, create, list, delete and asset descriptors as the engine reads them. */
    @Test
    public void files() throws Exception {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();

        nm.JAVA_GetDirs();
        int version = golf.getPackageManager().getPackageInfo(golf.getPackageName(), 0).versionCode;
        // Expected order: version code, external storage path, internal files path, package name,
        // joined by commas.
        assertEquals(version + "," + Environment.getExternalStorageDirectory().getAbsolutePath() + ","
                + golf.getFilesDir().getAbsolutePath() + ",com.solneren.golf.android", Launch.engine("JNISaveDirs"));

        File files = golf.getFilesDir();
        // Empties the files directory so the listing below holds only what this test creates.
        for (File f : files.listFiles()) {
            assertTrue(f.delete());
        }
        nm.JAVA_CreateDirectory("saves");
        File saves = new File(files, "saves");
        assertTrue(saves.isDirectory());
        new FileOutputStream(new File(saves, "slot1.dat")).close();
        new FileOutputStream(new File(files, "z.dat")).close();
        // Sets the directory that the following JAVA_FileGetFiles calls list.
        nm.JAVA_Dir(files.getAbsolutePath());

        // every entry, directories included, sorted by path; each bare name goes to the engine
        int names = Launch.count("JNISaveFileName");
        // The listing recurses: the saves directory, saves/slot1.dat and z.dat make 3. Sorted by
        // path, ".../z.dat" comes last, so it is the last name sent.
        assertEquals(3, nm.JAVA_FileGetFiles());
        assertEquals(names + 3, Launch.count("JNISaveFileName"));
        assertEquals("z.dat", Launch.engine("JNISaveFileName"));

        nm.JAVA_DeleteFile(new File(files, "z.dat").getAbsolutePath());
        assertFalse(new File(files, "z.dat").exists());
        // With z.dat gone, saves/slot1.dat sorts last and is the last name sent.
        assertEquals(2, nm.JAVA_FileGetFiles());
        assertEquals("slot1.dat", Launch.engine("JNISaveFileName"));

        int size;
        try (InputStream in = golf.getAssets().open("device.png")) {
            // The stream's available() is used as the asset's full length for the size check
            // below.
            size = in.available();
        }
        nm.JAVA_FileOpenAsset("device.png");
        // The callback value is "offset,size"; the offset must be positive and the size must equal
        // the stream length.
        String[] offsetSize = Launch.engine("JNIFileOpenAssetCallback").split(",");
        assertTrue(Integer.parseInt(offsetSize[0]) > 0);
        assertEquals(size, Integer.parseInt(offsetSize[1]));
        // Opening an asset that does not exist throws AssertionError.
        assertThrows(AssertionError.class, () -> nm.JAVA_FileOpenAsset("missing.png"));
    }

    /** A mail chooser for the engine's address, subject and body. */
    @Test
    public void email() {
        Golf golf = Launch.app().get();
        golf.getNativeMethods().JAVA_SendEmail("player@example.com", "Subject line", "Body text");
        // The email is started as a chooser that wraps the mail intent in EXTRA_INTENT.
        Intent chooser = shadowOf(golf).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:player@example.com", mail.getData().toString());
        assertEquals("Subject line", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body text", mail.getStringExtra(Intent.EXTRA_TEXT));

        // a mail app's compose screen (SENDTO mailto:) takes it
        ComponentName compose = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        shadowOf(golf.getPackageManager()).addActivityIfNotPresent(compose);
        shadowOf(golf.getPackageManager()).addIntentFilterForActivity(compose, filter);
        // Exactly one activity resolves, so the SENDTO intent with its mailto data matches a mail
        // app's compose filter.
        assertEquals(1, golf.getPackageManager().queryIntentActivities(mail, 0).size());
    }

    /** Answers the last permission request as the system does, through the activity's result dispatch. */
    private static void answer(Golf golf, int result) {
        // Drains every activity started for a result and keeps the last permission request among
        // them.
        ShadowActivity.IntentForResult request = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(golf).getNextStartedActivityForResult()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                request = next;
            }
        }
        // The reply mirrors the request's permission names and holds one result, since each
        // request here asks for a single permission.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Delivered with RESULT_OK through receiveResult, so the activity's own result dispatch
        // handles it.
        shadowOf(golf).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** Request, rationale, second request, deny and grant; frames stall while a request runs. */
    @Test
    public void permissions() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        ShadowActivity activity = shadowOf(golf);
        // Baseline frame count; frames do not render while a permission request is outstanding.
        int frames = Launch.count("nativeRender");

        // The first call returns 0 and starts a request; later calls read 2 after a final refusal
        // and 1 once granted.
        assertEquals(0, nm.JAVA_CAMERA_GetPermission());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // The camera request uses request code 3.
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // While the request is pending, drawing a frame does not reach nativeRender.
        golf.getSurfaceView().getRenderer().onDrawFrame(null);
        assertEquals(frames, Launch.count("nativeRender"));

        // first refusal with a rationale due: the rationale, then a second request
        shadowOf(golf.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // A refusal while a rationale is due shows the rationale dialog instead of ending the
        // flow.
        answer(golf, PackageManager.PERMISSION_DENIED);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        // Its OK issues a fresh request, a different object from the first, and frames stay
        // stalled.
        assertNotSame(request, activity.getLastRequestedPermission());
        golf.getSurfaceView().getRenderer().onDrawFrame(null);
        assertEquals(frames, Launch.count("nativeRender"));
        // the second refusal is final: frames run again, the state reads denied
        answer(golf, PackageManager.PERMISSION_DENIED);
        golf.getSurfaceView().getRenderer().onDrawFrame(null);
        // Exactly one more frame renders once the flow has ended.
        assertEquals(frames + 1, Launch.count("nativeRender"));
        assertEquals(2, nm.JAVA_CAMERA_GetPermission());

        // with no rationale due a refusal ends the flow at once
        shadowOf(golf.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answer(golf, PackageManager.PERMISSION_DENIED);
        golf.getSurfaceView().getRenderer().onDrawFrame(null);
        // Frames resume at once: two rendered frames in total since the baseline.
        assertEquals(frames + 2, Launch.count("nativeRender"));

        // granted: the flow ends and no further request is made
        assertEquals(0, nm.JAVA_CAMERA_GetPermission());
        shadowOf(golf.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(golf, PackageManager.PERMISSION_GRANTED);
        golf.getSurfaceView().getRenderer().onDrawFrame(null);
        assertEquals(frames + 3, Launch.count("nativeRender"));
        request = activity.getLastRequestedPermission();
        assertEquals(1, nm.JAVA_CAMERA_GetPermission());
        // After the grant the call returns 1, and the last request is still the same object, so no
        // new request was made.
        assertSame(request, activity.getLastRequestedPermission());

        // a rationale dismissed with Back asks once more, as its OK does
        shadowOf(golf.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(golf.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        nm.JAVA_CAMERA_GetPermission();
        answer(golf, PackageManager.PERMISSION_DENIED);
        request = activity.getLastRequestedPermission();
        // Cancelling the rationale, as Back would, issues a new request just as OK does; a refusal
        // of that request ends the flow and the frame count rises to 4.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Launch.idle();
        assertNotSame(request, activity.getLastRequestedPermission());
        answer(golf, PackageManager.PERMISSION_DENIED);
        golf.getSurfaceView().getRenderer().onDrawFrame(null);
        assertEquals(frames + 4, Launch.count("nativeRender"));
    }

    /** PDPermissionActivity opens with its permission_camera screen. */
    @Test
    public void permissionActivity() {
        PDPermissionActivity screen = Robolectric.buildActivity(PDPermissionActivity.class).setup().get();
        assertNotNull(screen.mCameraView);
        // The camera view is attached directly to the activity's content frame.
        assertSame(screen.findViewById(android.R.id.content), screen.mCameraView.getParent());
    }
}
