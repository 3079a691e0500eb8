/*
 * Shows a table of distances from each saved map location to the user and to each pet model.
 * onCreate reads the pet array and an optional user position from the intent, loads saved
 * locations from LocationOnMapDBAdapter, then adds one header cell per pet and one table row per
 * location. Each row holds the name, rounded coordinates, the distance to the user and then one
 * distance per pet, in the same order as the header cells. The menu action deletes all saved
 * locations and returns to LiveMapsActivity.
 */
package sss.com.traccar808app.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.DistanceViewPetModel;
import sss.com.traccar808app.model.LocationOnMap;
import sss.com.traccar808app.persistance.LocationOnMapDBAdapter;

public class DistanceViewActivity extends Activity 
{
	private static final String TAG = DistanceViewActivity.class.getName();
	public static final String EXTRA_ARR_DVPM = "EXTRA_ARR_DVPM";
	public static final String EXTRA_USER_LAT = "EXTRA_USER_LAT";
	public static final String EXTRA_USER_LONG = "EXTRA_USER_LONG";
	public static final String EXTRA_USER_VALID = "EXTRA_USER_VALID";
	List<LocationOnMap> m_ListOfLocations;
	boolean m_bValidUserLoc;
	double m_UserLat;
	double m_UserLong;
	
	DistanceViewPetModel[] m_Arr_dvpm;
	
	/**
	 * Location.distanceBetween writes the distance in metres into results[0]; it is shown in km
	 * with two decimals, e.g. 1534.7 m gives "1.53km". A null target or a thrown exception shows
	 * "-" instead.
	 */
	void SetDistanceText(LocationOnMap loc, LatLng PetGPSLocation, TextView tv)
	{
		float results[] = new float[10];
		  	
		if(PetGPSLocation == null)
		{
			tv.setText("-");
			return;
		}
		
		try
		{
			Location.distanceBetween(	loc.m_Lat,
										loc.m_Long,
										PetGPSLocation.latitude, 
										PetGPSLocation.longitude,
										results);
		}
		catch (Exception e) 
		{
			tv.setText("-");
			Log.e(TAG, "Error calculating distance: " + e.toString());
			return;
		} 
		
		if(results.length < 1)
			tv.setText("-");
		else
			tv.setText(String.format("%.2f", (results[0]/1000)) + "km");
	}
	
	private void SetTVProps_Child(TextView tv)
	{
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
						          TableRow.LayoutParams.WRAP_CONTENT,
						          TableRow.LayoutParams.FILL_PARENT
						          );
				tv.setPadding(5, 5, 5, 5);
				tv.setLayoutParams(lp);
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				tv.setBackgroundResource(R.drawable.cell_style_child);
	}
	
	private void SetTVProps_Header(TextView tv)
	{
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
						          TableRow.LayoutParams.WRAP_CONTENT,
						          TableRow.LayoutParams.FILL_PARENT
						          );
				tv.setPadding(5, 5, 5, 5);
				tv.setLayoutParams(lp);
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				tv.setBackgroundResource(R.drawable.cell_style_header);
	}
	/**
	 * Pet names are appended after any cells the layout row already declares, in array order,
	 * which matches the per-pet columns AddDetailsRow adds.
	 */
	private void AddHeaderRows()
	{
		TableRow col_tr = (TableRow)findViewById(R.id.tr_Header_LocDistances);
		
		for(int i=0; i<m_Arr_dvpm.length; i++)
		{
			TextView tv = new TextView(this);
			tv.setText(m_Arr_dvpm[i].get_Name());
			SetTVProps_Header(tv);
			col_tr.addView(tv);
		}
	}

	private void AddDetailsRow()
	{
		TableLayout tl = (TableLayout)findViewById(R.id.tl_LocDistances);
		
		// If m_Arr_dvpm is null, AddHeaderRows has already thrown and onCreate's catch skips this,
		// leaving the table without rows.
		for(int i=0;i<this.m_ListOfLocations.size();i++)
		{
			TableRow new_row = new TableRow(getApplicationContext());
		 
			//Location name cell
			TextView tvName = new TextView(this);
			tvName.setText(m_ListOfLocations.get(i).m_Name);
			SetTVProps_Child(tvName);
			new_row.addView(tvName);
			
			TextView tvCoordinates = new TextView(this);
			String strLoc = "";
			// Coordinates are rounded to two decimals only for display; distances use the full
			// values.
			strLoc += String.format("%.2f", (m_ListOfLocations.get(i).m_Lat));
			strLoc += ", ";
			strLoc += String.format("%.2f", (m_ListOfLocations.get(i).m_Long));
			tvCoordinates.setText(strLoc);
			SetTVProps_Child(tvCoordinates);
			new_row.addView(tvCoordinates);
			
			TextView tvUserDistance = new TextView(this);
			
			SetTVProps_Child(tvUserDistance);
			new_row.addView(tvUserDistance);			
			// The user column shows "-" when EXTRA_USER_VALID was false or missing.
			if(m_bValidUserLoc)
				SetDistanceText(m_ListOfLocations.get(i), new LatLng(m_UserLat, m_UserLong), tvUserDistance);	
			else 
				tvUserDistance.setText("-");
			for(int j=0; j<m_Arr_dvpm.length; j++)
			{
				TextView tvData = new TextView(this);
				// A pet without a valid fix gets "-", so column counts stay aligned with the
				// header.
				if(m_Arr_dvpm[j].get_bIsLocationValid())
				{
					LatLng ll = new LatLng(m_Arr_dvpm[j].get_Lat(), m_Arr_dvpm[j].get_Long());
					SetDistanceText(m_ListOfLocations.get(i), ll, tvData);	
				}
				else
					tvData.setText("-");
				SetTVProps_Child(tvData);
				new_row.addView(tvData);
			}
			
			tl.addView(new_row,new TableLayout.LayoutParams(
			        TableLayout.LayoutParams.FILL_PARENT,
			        TableLayout.LayoutParams.FILL_PARENT));
		}
		ActivityUtil.MakeToast("Rows added", getBaseContext());
	}
	
	private void LoadLocations()
	{
		// Clears the previous list and then replaces the reference with a fresh list read from the
		// database.
		if(m_ListOfLocations != null)
			m_ListOfLocations.clear();
		LocationOnMapDBAdapter loc_Adapt = new LocationOnMapDBAdapter(getBaseContext());
		m_ListOfLocations = loc_Adapt.GetAllLocationOnMap();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_distances_view);
			m_Arr_dvpm = (DistanceViewPetModel[]) getIntent().getSerializableExtra(EXTRA_ARR_DVPM);
			m_bValidUserLoc = getIntent().getBooleanExtra(EXTRA_USER_VALID, false);
			// The coordinates are read only when the flag is set; otherwise they stay 0 and are
			// never used.
			if(m_bValidUserLoc)
			{
				m_UserLat = getIntent().getDoubleExtra(EXTRA_USER_LAT, 0);
				m_UserLong = getIntent().getDoubleExtra(EXTRA_USER_LONG, 0);
			}
			
			LoadLocations();
			
			//Create header rows
			AddHeaderRows();
			
			//Create a details row for each saved location
			AddDetailsRow();
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_distance_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_remove_all_locs)
		{
			try
			{
				LocationOnMapDBAdapter loc_Adapt = new LocationOnMapDBAdapter(getBaseContext());
				// Deletes every saved location and then goes back to the map, so the table here is
				// not redrawn.
				loc_Adapt.DeleteAll();
				ActivityUtil.MakeToast("All locations deleted!", getBaseContext());
				onBackPressed();
			}
			catch(Exception ex)
			{

				Log.e(TAG, ex.toString());
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			final Intent _Intent = new Intent(this, LiveMapsActivity.class);
			startActivity(_Intent);
			finish();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Error in onBackPressed: " + ex.toString());
		}
	}
}
