/*
 * Checks the device screens against the test server: the table of devices with its delete and edit
 * cells, adding a device with a colour chosen in a dialog, and editing a loaded device. Results
 * are read back from the server's /api/devices as JSON rather than from the app.
 */
package sss.com.traccar808app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import sss.com.traccar808app.activities.AddEditDeviceActivity;
import sss.com.traccar808app.activities.ManageDevicesActivity;

public class DeviceTest extends ServerTestBase {

    /** The user's devices as the server has them. */
    private JsonNode serverDevices() {
        // Failures become an AssertionError, which is unchecked, so the method can be used inside
        // waitFor lambdas and still fails the test.
        try {
            return new ObjectMapper().readTree(call("GET", "/api/devices", null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Colour cells are expected to have a plain ColorDrawable background; any other kind of
     * background fails the cast.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static void type(AddEditDeviceActivity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void manageDevicesListsDeletesAndOpensEditing() throws Exception {
        addUser(EMAIL, PASSWORD);
        // The colour attribute is the int value of Color.RED, so the cell's background must equal
        // it exactly.
        int rex = addDevice("356000000000001", "Rex", "{\"pwd\":\"654321\",\"color\":" + Color.RED + "}");
        addDevice("356000000000002", "Tom", "{}");
        loginApp(EMAIL, PASSWORD);
        ManageDevicesActivity screen = Robolectric.buildActivity(ManageDevicesActivity.class).setup().get();
        TableLayout table = screen.findViewById(R.id.tl_DevicesSummary);
        waitFor(() -> table.getChildCount() == 2);

        // The cells run IMEI, name, phone, password and colour, followed by the edit cell at 5 and
        // the delete cell at 6.
        TableRow row = (TableRow) table.getChildAt(0);
        assertEquals("356000000000001", text(row.getChildAt(0)));
        assertEquals("Rex", text(row.getChildAt(1)));
        assertEquals("+15550100", text(row.getChildAt(2)));
        assertEquals("654321", text(row.getChildAt(3)));
        assertEquals(Color.RED, background(row.getChildAt(4)));
        // Tom has no pwd attribute, yet the table shows 123456 as its password.
        assertEquals("123456", text(((TableRow) table.getChildAt(1)).getChildAt(3)));

        ((TableRow) table.getChildAt(1)).getChildAt(6).performClick();
        waitFor(() -> serverDevices().size() == 1);
        assertEquals(rex, serverDevices().get(0).get("id").asInt());

        // Editing starts AddEditDeviceActivity in edit mode, with Rex's id as an extra.
        row.getChildAt(5).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddEditDeviceActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(AddEditDeviceActivity.EXTRA_DISP_MODE_EDIT, edit.getStringExtra(AddEditDeviceActivity.EXTRA_DISP_MODE));
        assertEquals(rex, edit.getIntExtra(AddEditDeviceActivity.EXTRA_DEVICE_EDIT_ID, 0));
    }

    @Test
    public void addDeviceWithAPickedColour() throws Exception {
        addUser(EMAIL, PASSWORD);
        loginApp(EMAIL, PASSWORD);
        AddEditDeviceActivity screen = Robolectric.buildActivity(AddEditDeviceActivity.class).setup().get();
        type(screen, R.id.et_Dev_IMEI, "356000000000003");
        type(screen, R.id.et_Dev_Name, "Bella");
        type(screen, R.id.et_Dev_Phone, "+15550111");
        type(screen, R.id.et_Dev_PWD, "246810");

        screen.findViewById(R.id.tv_Dev_Color).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter colours = picker.getListView().getAdapter();
        // Each colour item's text holds its ARGB value as #AARRGGBB; Color.GREEN is 0xFF00FF00, so
        // the item containing #FF00FF00 is the one clicked.
        for (int i = 0; i < colours.getCount(); i++)
            if (colours.getItem(i).toString().contains(String.format("#%08X", Color.GREEN)))
                shadowOf(picker).clickOnItem(i);
        // The choice applies only after the positive button, which the colour cell shows by
        // turning green.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> background(screen.findViewById(R.id.tv_Dev_Color)) == Color.GREEN);

        screen.findViewById(R.id.bttnDevOK).performClick();
        waitFor(() -> serverDevices().size() == 1);
        JsonNode device = serverDevices().get(0);
        assertEquals("356000000000003", device.get("uniqueId").asText());
        assertEquals("Bella", device.get("name").asText());
        assertEquals("+15550111", device.get("phone").asText());
        assertEquals("246810", device.get("attributes").get("pwd").asText());
        // The picked colour reaches the server as an int in the attributes, beside pwd, while the
        // phone is a top-level field.
        assertEquals(Color.GREEN, device.get("attributes").get("color").asInt());
    }

    @Test
    public void editDeviceLoadsItAndSavesTheChange() throws Exception {
        addUser(EMAIL, PASSWORD);
        int id = addDevice("356000000000004", "Max", "{\"pwd\":\"135790\",\"color\":" + Color.BLUE + "}");
        loginApp(EMAIL, PASSWORD);
        Intent intent = new Intent(app, AddEditDeviceActivity.class)
                .putExtra(AddEditDeviceActivity.EXTRA_DISP_MODE, AddEditDeviceActivity.EXTRA_DISP_MODE_EDIT)
                .putExtra(AddEditDeviceActivity.EXTRA_DEVICE_EDIT_ID, id);
        AddEditDeviceActivity screen = Robolectric.buildActivity(AddEditDeviceActivity.class, intent).setup().get();
        // An enabled OK button is taken as the sign that the device has been loaded into the form.
        waitFor(() -> screen.findViewById(R.id.bttnDevOK).isEnabled());
        assertEquals("356000000000004", text(screen.findViewById(R.id.et_Dev_IMEI)));
        assertEquals("Max", text(screen.findViewById(R.id.et_Dev_Name)));
        assertEquals("+15550100", text(screen.findViewById(R.id.et_Dev_Phone)));
        assertEquals("135790", text(screen.findViewById(R.id.et_Dev_PWD)));
        assertEquals(Color.BLUE, background(screen.findViewById(R.id.tv_Dev_Color)));

        // Only the name changes; the save must keep pwd and colour, which the form never touched.
        type(screen, R.id.et_Dev_Name, "Maximus");
        screen.findViewById(R.id.bttnDevOK).performClick();
        waitFor(() -> "Maximus".equals(serverDevices().get(0).get("name").asText()));
        JsonNode attributes = serverDevices().get(0).get("attributes");
        assertEquals("135790", attributes.get("pwd").asText());
        assertEquals(Color.BLUE, attributes.get("color").asInt());
    }
}
