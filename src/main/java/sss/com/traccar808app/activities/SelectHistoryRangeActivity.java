/*
 * Reads two local times typed as yyyy-MM-dd HH:mm, turns each into UTC text of the form
 * yyyy-MM-ddTHH:mm:ssZ, and starts HistoryMapsActivity with them and with the device arrays copied
 * unchanged from its own intent. If either value fails to parse, the click ends with a toast and
 * nothing starts. Back opens LiveMapsActivity instead of returning to the previous screen.
 */
package sss.com.traccar808app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import sss.com.traccar808app.R;

/**
 * The start and end of the history period, entered in local time and handed to HistoryMapsActivity
 * as UTC text, with the devices' ids, names and colours it was given.
 */
public class SelectHistoryRangeActivity extends Activity {

    private static final String TAG = SelectHistoryRangeActivity.class.getName();
    EditText etStart;
    EditText etEnd;

    /**
     * Back is replaced by an explicit start of the live map followed by finish, so this screen
     * leaves no entry behind it.
     */
    @Override
    public void onBackPressed() {
        try {
            startActivity(new Intent(this, LiveMapsActivity.class));
            finish();
        } catch (Exception ex) {
            Log.e(TAG, "Error in onBackPressed: " + ex.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_select_history_range);

            etStart = (EditText) findViewById(R.id.et_HistoryStart);
            etEnd = (EditText) findViewById(R.id.et_HistoryEnd);
            Button bttnShow = (Button) findViewById(R.id.bttnShowHistory);
            bttnShow.setOnClickListener(onBtnClick);
        } catch (Exception ex) {
            Log.e(TAG, "OnCreate Error: " + ex.toString());
        }
    }

    /**
     * As a field initialiser, the listener already exists when onCreate attaches it to the button.
     */
    private View.OnClickListener onBtnClick = new View.OnClickListener() {
        public void onClick(View aButton) {
            // No zone is set on this format, so the entered text is read in the device's default
            // zone; in a zone two hours ahead of UTC, 10:30 becomes 08:30Z.
            SimpleDateFormat entered = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String strStart;
            String strEnd;
            try {
                // Both fields are parsed before anything is sent, so one bad field cancels the
                // whole request.
                strStart = utc.format(entered.parse(etStart.getText().toString().trim()));
                strEnd = utc.format(entered.parse(etEnd.getText().toString().trim()));
            } catch (ParseException ex) {
                ActivityUtil.MakeToast("Please enter the period as yyyy-MM-dd HH:mm.", SelectHistoryRangeActivity.this);
                return;
            }

            Intent i = new Intent(SelectHistoryRangeActivity.this, HistoryMapsActivity.class);
            // The extras are forwarded as received; an array missing from this screen's intent is
            // passed on as null.
            i.putExtra("EXTRA_ARR_IDS", getIntent().getIntArrayExtra("EXTRA_ARR_IDS"));
            i.putExtra("EXTRA_ARR_DEV_NAMES", getIntent().getStringArrayExtra("EXTRA_ARR_DEV_NAMES"));
            i.putExtra("EXTRA_ARR_DEV_COLORS", getIntent().getIntArrayExtra("EXTRA_ARR_DEV_COLORS"));
            i.putExtra(HistoryMapsActivity.EXTRA_STR_START_DATE, strStart);
            i.putExtra(HistoryMapsActivity.EXTRA_STR_END_DATE, strEnd);
            startActivity(i);
            finish();
        }
    };
}
