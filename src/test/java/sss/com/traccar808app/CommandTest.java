/*
 * Drives the device command screen and CommandStore against the test server. One test goes from
 * the live map's menu to a sent tone command and checks the wake-up SMS, the stored command and
 * the command the server receives. Another covers CommandStore's defaults and how it rewrites
 * stored commands when reading them. The rest type values into each command fragment and compare
 * its error text, validity flag and command text.
 */
package sss.com.traccar808app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import io.swagger.client.model.Command;
import io.swagger.client.model.Device;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import sss.com.traccar808app.activities.CmdIntervalFragment;
import sss.com.traccar808app.activities.CmdShockFragment;
import sss.com.traccar808app.activities.CmdToneFragment;
import sss.com.traccar808app.activities.DeviceCommandActivity;
import sss.com.traccar808app.activities.ICmdFragmentStatus;
import sss.com.traccar808app.activities.LiveMapsActivity;
import sss.com.traccar808app.model.CommandStore;
import sss.com.traccar808app.model.Conversions;
import sss.com.traccar808app.model.MainApplication;

public class CommandTest extends ServerTestBase {
    /**
     * The IMEI that every test uses for its commanded device; CommandStore keeps commands per
     * IMEI.
     */
    private static final String IMEI = "356000000000001";
    private Activity screen;

    /** Chooses the command type in the screen's spinner; returns the fragment it loads. */
    private ICmdFragmentStatus choose(int type, Class<?> fragmentClass) throws Exception {
        ((Spinner) screen.findViewById(R.id.sp_CommandType)).setSelection(type);
        // Selecting a type only starts the fragment change; the fragment is read back by its tag
        // CMDFRAG once it is an instance of the expected class.
        waitFor(() -> fragmentClass.isInstance(screen.getFragmentManager().findFragmentByTag("CMDFRAG")));
        return (ICmdFragmentStatus) screen.getFragmentManager().findFragmentByTag("CMDFRAG");
    }

    /** The app's device list: one device, IMEI, with these attributes. */
    private void deviceList(Map<String, Object> attributes) {
        Device device = new Device();
        device.setUniqueId(IMEI);
        device.setAttributes(attributes);
        ((MainApplication) app).set_DevicesPets(new Device[]{device});
    }

    /** A command screen for one device that is not on a server, as the live map leaves it. */
    private ICmdFragmentStatus fragment(int type, Class<?> fragmentClass) throws Exception {
        deviceList(Collections.<String, Object>emptyMap());
        screen = Robolectric.buildActivity(DeviceCommandActivity.class).setup().get();
        return choose(type, fragmentClass);
    }

    /** Types the text into the field and checks the fragment's verdict ("" = valid). */
    private void expect(ICmdFragmentStatus fragment, int field, String text, String error) {
        ((TextView) screen.findViewById(field)).setText(text);
        // The typed text doubles as the assertion message, so a failure names the input that broke
        // it. The error string and the validity flag must agree, with an empty error meaning
        // valid.
        assertEquals(text, error, fragment.getErrorString());
        assertEquals(text, error.isEmpty(), fragment.isCmdDataEntryValid());
    }

    /**
     * Seconds from 2000 for the current UTC time, the unit of a shock command's S= field.
     */
    private static int nowFrom2000() {
        return Conversions.GetSecondsFrom2000(new DateTime(DateTimeZone.UTC));
    }

    /** The shock command matches the pattern, its S= time (group 1) being now, seconds from 2000. */
    private static void assertShockNow(String pattern, String command, int before) {
        Matcher m = Pattern.compile(pattern).matcher(command);
        assertTrue(command, m.matches());
        int s = Integer.parseInt(m.group(1).trim());
        // S is bracketed between a time taken before the command was built and the time now, so
        // the check holds however many seconds pass in between.
        assertTrue(command, before <= s && s <= nowFrom2000());
    }

    @Test
    public void commandScreenWakesTheDeviceStoresAndSendsTheCommand() throws Exception {
        addUser(EMAIL, PASSWORD);
        call("POST", "/api/devices", "{\"uniqueId\":\"356000000000009\",\"name\":\"Tom\"}"); // no phone
        int id = addDevice(IMEI, "Rex", "{\"pwd\":\"654321\"}");
        MainApplication application = loginApp(EMAIL, PASSWORD);
        LiveMapsActivity map = Robolectric.buildActivity(LiveMapsActivity.class).setup().get();
        // The command menu is clicked only after the app holds its device list.
        waitFor(() -> application.get_DevicesPets() != null);
        shadowOf(map).clickMenuItem(R.id.mnu_live_send_cmds);
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(DeviceCommandActivity.class.getName(), started.getComponent().getClassName());
        // SEND_SMS is granted before the command screen starts, so the first send also sends the
        // wake-up SMS.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        screen = Robolectric.buildActivity(DeviceCommandActivity.class, started).setup().get();

        Spinner devices = screen.findViewById(R.id.sp_DevCmd_IMEI);
        for (int i = 0; i < devices.getCount(); i++)
            if (IMEI.equals(devices.getItemAtPosition(i)))
                devices.setSelection(i);
        // Type 2 is the tone command: intensity 7 together with the fragment's default duration 3
        // gives L=7,T=3.
        ICmdFragmentStatus tone = choose(2, CmdToneFragment.class);
        expect(tone, R.id.et_Cmd_Intensity, "7", "");
        screen.findViewById(R.id.bttn_DevCmd_Send).performClick();
        waitFor(() -> server.getCommands().size() == 1);

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550100", sms.getDestinationAddress());
        // The wake-up SMS carries Rex's password 654321, taken from its pwd attribute.
        assertEquals("FACID,654321,SMS,FAST;", sms.getText());
        assertEquals("Rex", ((TextView) screen.findViewById(R.id.lbl_Device_Name)).getText().toString());
        // The sent text is stored for Rex's IMEI with FACID and the password in front, and the
        // same string goes to the server as the data attribute of a custom command.
        assertEquals("FACID,654321,TONE,L=7,T=3", CommandStore.GetLast_Tone_Cmd(screen, IMEI));
        Command command = server.getCommands().get(0);
        assertEquals(id, (int) command.getDeviceId());
        assertEquals("custom", command.getType());
        assertEquals("FACID,654321,TONE,L=7,T=3", command.getAttributes().get("data"));

        // Cleared so that a null below shows the rejected send produced no SMS.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // Duration 6 is over the maximum of 5: the send is refused with the error shown as a
        // toast, and the stored command stays the earlier one.
        expect(tone, R.id.et_Cmd_Duration, "6", "Tone duration maximum is 5");
        screen.findViewById(R.id.bttn_DevCmd_Send).performClick();
        assertEquals("Tone duration maximum is 5", ShadowToast.getTextOfLatestToast());
        assertEquals("FACID,654321,TONE,L=7,T=3", CommandStore.GetLast_Tone_Cmd(screen, IMEI));
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // Without the SMS permission the wake-up SMS is left out and the command still goes.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        expect(tone, R.id.et_Cmd_Duration, "4", "");
        screen.findViewById(R.id.bttn_DevCmd_Send).performClick();
        // Only the server's command count shows this send happened; the new data has T=4 while the
        // SMS slot stays empty.
        waitFor(() -> server.getCommands().size() == 2);
        assertEquals("FACID,654321,TONE,L=7,T=4", server.getCommands().get(1).getAttributes().get("data"));
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void storedCommandOrDefaultComesBehindFacidAndThePassword() throws Exception {
        Activity any = Robolectric.buildActivity(Activity.class).get();
        int before = nowFrom2000();
        // With no command stored for this IMEI and no device holding a pwd, each getter returns
        // its default behind FACID and 123456. The tone default here is L=5,T=2, unlike the
        // fragment's L=10,T=3.
        assertEquals("FACID,123456,LOC,I=15,T=999;", CommandStore.GetLast_LOC_Cmd(any, IMEI));
        assertEquals("FACID,123456,TONE,L=5,T=2;", CommandStore.GetLast_Tone_Cmd(any, IMEI));
        assertShockNow("FACID,123456,SHOCK,L=5,T=500,S=(.+),O=2;", CommandStore.GetLast_Shock_Cmd(any, IMEI), before);
        // Storing the default and reading it back still gives a fresh S, this time matched as
        // digits only.
        CommandStore.StoreCommand(any, IMEI, CommandStore.GetLast_Shock_Cmd(any, IMEI)); // the default, stored
        assertShockNow("FACID,123456,SHOCK,L=5,T=500,S=(\\d+),O=2;", CommandStore.GetLast_Shock_Cmd(any, IMEI), before);

        // From here the device has pwd 777, and each of the three stored commands, given with
        // password 1, is read back with 777.
        deviceList(Collections.<String, Object>singletonMap("pwd", "777"));
        CommandStore.StoreCommand(any, IMEI, "FACID,1,LOC,I=30,T=5;");
        CommandStore.StoreCommand(any, IMEI, "FACID,1,TONE,L=3,T=1");
        // The stored S=12345 comes back as the current time, while the S=0 stored below comes back
        // unchanged.
        CommandStore.StoreCommand(any, IMEI, "FACID,1,SHOCK,L=3,T=200,S=12345,O=4;");
        assertEquals("FACID,777,LOC,I=30,T=5;", CommandStore.GetLast_LOC_Cmd(any, IMEI));
        assertEquals("FACID,777,TONE,L=3,T=1", CommandStore.GetLast_Tone_Cmd(any, IMEI));
        assertShockNow("FACID,777,SHOCK,L=3,T=200,S=(\\d+),O=4;", CommandStore.GetLast_Shock_Cmd(any, IMEI), before);
        CommandStore.StoreCommand(any, IMEI, "FACID,1,SHOCK,L=3,T=200,S=0,O=4;");
        assertEquals("FACID,777,SHOCK,L=3,T=200,S=0,O=4;", CommandStore.GetLast_Shock_Cmd(any, IMEI));
        // Another IMEI has nothing stored and gets the LOC default, so storage is per IMEI.
        assertEquals("FACID,123456,LOC,I=15,T=999;", CommandStore.GetLast_LOC_Cmd(any, "356000000000009"));
    }

    @Test
    public void intervalFragmentChecksItsEntries() throws Exception {
        ICmdFragmentStatus f = fragment(0, CmdIntervalFragment.class);
        // Type 0 is the interval command, with interval 15 and repeat 999 as its defaults.
        assertEquals("LOC,I=15,T=999;", f.getCmdText());
        // Each field is left at a valid value before the next field's cases, so each expected
        // message concerns only the field just typed.
        expect(f, R.id.et_Cmd_IntervalVal, "", "Reporting interval value cannot be empty");
        expect(f, R.id.et_Cmd_IntervalVal, "x", "Interval value is not a valid number.");
        // 1001 is over the 1000-second limit while 1000 itself passes, so the bound is inclusive.
        expect(f, R.id.et_Cmd_IntervalVal, "1001", "Reporting interval value cannot be larger than 1000 secs");
        expect(f, R.id.et_Cmd_IntervalVal, "1000", "");
        expect(f, R.id.et_Cmd_RepeatTimes, "", "Reporting repeat times cannot be empty");
        expect(f, R.id.et_Cmd_RepeatTimes, "x", "Repeat times value is not a valid number.");
        expect(f, R.id.et_Cmd_RepeatTimes, "1000", "Repeat value cannot be more than 999");
        // Spaces around the number are accepted, and the command text then reads T=4.
        expect(f, R.id.et_Cmd_RepeatTimes, " 4 ", "");
        assertEquals("LOC,I=1000,T=4;", f.getCmdText());
    }

    @Test
    public void shockFragmentChecksItsEntries() throws Exception {
        ICmdFragmentStatus f = fragment(1, CmdShockFragment.class);
        int before = nowFrom2000();
        // Type 1 is the shock command: S starts as now in seconds from 2000, and the timeout O
        // defaults to 4.
        assertShockNow("SHOCK,L=5,T=500,S=(\\d+),O=4;", f.getCmdText(), before);
        ((CheckBox) screen.findViewById(R.id.cb_IgnoreTimeBound)).setChecked(true);
        // Checking the ignore-time box sets S to 0.
        assertEquals("SHOCK,L=5,T=500,S=0,O=4;", f.getCmdText());
        int[] fields = {R.id.et_Cmd_ShockIntensityVal, R.id.et_Cmd_ShockDurationVal, R.id.et_Cmd_ShockTimeout};
        String[] names = {"Shock intensity", "Shock duration", "Shock command timeout"};
        String[] limits = {"10", "1000", "30"};
        for (int i = 0; i < 3; i++) {
            expect(f, fields[i], "", names[i] + " cannot be empty.");
            expect(f, fields[i], "x", names[i] + " value is not a valid number.");
            // Appending a 1 to each limit puts the value one digit past it: 101, 10001 and 301
            // fail, while the limits themselves pass.
            expect(f, fields[i], limits[i] + "1", names[i] + " maximum is " + limits[i]);
            expect(f, fields[i], limits[i], "");
        }
        assertEquals("SHOCK,L=10,T=1000,S=0,O=30;", f.getCmdText());
    }

    @Test
    public void toneFragmentChecksItsEntries() throws Exception {
        ICmdFragmentStatus f = fragment(2, CmdToneFragment.class);
        // Type 2 is the tone command, with L=10,T=3 as its defaults and, unlike the other two, no
        // trailing semicolon.
        assertEquals("TONE,L=10,T=3", f.getCmdText());
        expect(f, R.id.et_Cmd_Intensity, "", "Tone intensity cannot be empty.");
        expect(f, R.id.et_Cmd_Intensity, "x", "Intensity value is not a valid number.");
        expect(f, R.id.et_Cmd_Intensity, "11", "Tone intensity maximum is 10");
        expect(f, R.id.et_Cmd_Intensity, "2", "");
        expect(f, R.id.et_Cmd_Duration, "", "Tone duration cannot be empty.");
        expect(f, R.id.et_Cmd_Duration, "x", "Tone duration value is not a valid number.");
        expect(f, R.id.et_Cmd_Duration, "6", "Tone duration maximum is 5");
        expect(f, R.id.et_Cmd_Duration, "5", "");
        assertEquals("TONE,L=2,T=5", f.getCmdText());
    }
}
