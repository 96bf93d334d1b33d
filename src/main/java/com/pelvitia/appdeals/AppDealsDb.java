/*
 * Keeps a local SQLite table of app deals in step with JSON from a server, and fills the list
 * behind an adapter from that table. The version string stored in the "AppPreferences" file lets a
 * caller decide, through compareVersion, whether it needs new JSON. updateFromJson then clears the
 * table, inserts each array element, stores the new version and calls updateFromDb. updateFromDb
 * reads the filter and sort settings from the default preferences, queries the table, refills the
 * list and posts notifyDataSetChanged to the UI thread. The list and adapter passed to the
 * constructor are shared state that both clear and updateFromDb change.
 */
package com.pelvitia.appdeals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDealsDb extends SQLiteOpenHelper {

	private static final String TAG = "AppDealsDb";
	
	/**
	 * List returned by the adapter's getAppsList; it is cleared and refilled here, and then the
	 * adapter is told to redraw on the UI thread.
	 */
	private List<AppItem> mAppsList;
	private AppsListAdapter mAppsListAdapter;
	private Context context;
	private Activity activity;
	
	public AppDealsDb(AppsListAdapter appsListAdapter, Context _context){
		// Database file "AppDealsDb" at schema version 1; onCreate builds the items table the
		// first time the database is opened.
		super(_context, "AppDealsDb", null, 1);
		context = _context;
		
		mAppsListAdapter = appsListAdapter;
		mAppsList = mAppsListAdapter.getAppsList();
		
		// The context must be an Activity or this cast throws ClassCastException; runOnUiThread
		// needs an Activity.
		activity = (Activity) _context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "--- onCreate database ---");
		db.execSQL("CREATE TABLE items ("
				+"id INTEGER PRIMARY KEY,"
				+"pkg TEXT,"
				+"icon TEXT,"
				+"title TEXT,"
				+"description TEXT,"
				+"price REAL,"
				+"current REAL,"
				+"rating REAL,"
				+"downloads INTEGER"
				+");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Returns true when the trimmed server version equals the stored one. With nothing stored, the
	 * default is an empty string, so any non-empty server version gives false and forces a
	 * download.
	 */
	public boolean compareVersion(String strVersion){
		strVersion = strVersion.trim();
		
		SharedPreferences ShPr = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		String dbV = ShPr.getString("db_version", "");
		
		Log.d(TAG, dbV);
		Log.d(TAG, strVersion);
		
		if(dbV.equals(strVersion.trim()))
			return true;
		else
			return false;
	}
	
	public void updateVersion(String strVersion){
		Log.e(TAG, "AppDealsDb::updateVersion");
		strVersion = strVersion.trim();
		
		SharedPreferences ShPr = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = ShPr.edit();
		editor.putString("db_version", strVersion);
		editor.apply();
	}
	
	public void updateFromJson(String strJson, String strVersion){
		Log.e(TAG, "AppDealsDb::updateFromJson");
		
		// An empty response leaves the table, the list and the stored version untouched.
		if(strJson.isEmpty()) {
			Log.e(TAG, "updateFromJson: \"String strJson\" is empty");
			return;
		}
		
		try {
			JSONArray ja = new JSONArray(strJson);
			// The table is cleared before the elements are parsed. If one element lacks a key, the
			// JSONException stops the loop with only the earlier rows inserted and no version
			// stored, so the next compareVersion returns false and the list is fetched again.
			clear();
			
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				
				insert(jo.getInt("id"),
						jo.getString("pkg"),
						jo.getString("icon"),
						jo.getString("title"),
						jo.getString("description"),
						jo.getDouble("price"),
						jo.getDouble("current"),
						jo.getDouble("rating"),
						jo.getInt("downloads")
						);
			}
			
			// The version is stored only after every row is inserted, so a failed parse never
			// marks the data as current.
			updateVersion(strVersion); // update local db version
			updateFromDb();
			
		} catch (JSONException e) {
			Log.e(TAG, "unexpected JSON exception", e);
		}
		
	}
	
	public void updateFromDb() {
		Log.e(TAG, "updateFromDb::updateFromDb");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean found_free = prefs.getBoolean("free_switch", false);
		String min_downloads = prefs.getString("min_downloads", "0");
		String min_rating = prefs.getString("min_rating", "0");
		String sort_list = prefs.getString("sort_list", "0");
		
		String filter_by = null;
		String order_by = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		mAppsList.clear();
		
		order_by = "ORDER BY id DESC";
		
		// thresholds are bound as arguments; the numeric column affinity converts them
		filter_by = " WHERE downloads >= ? AND rating >= ?";
		if(found_free)
			filter_by += " AND current = 0 ";
		
		// Values "1" to "5" pick the sort column; any other value keeps the newest id first.
		// Example: "3" with the free switch on gives "SELECT * FROM items WHERE downloads >= ? AND
		// rating >= ? AND current = 0  ORDER BY downloads DESC".
		if(sort_list.equals("1"))
			order_by = "ORDER BY price DESC";
		else
		if(sort_list.equals("2"))
			order_by = "ORDER BY current ASC";
		else
		if(sort_list.equals("3"))
			order_by = "ORDER BY downloads DESC";
		else
		if(sort_list.equals("4"))
			order_by = "ORDER BY rating DESC";
		else
		if(sort_list.equals("5"))
			order_by = "ORDER BY title ASC";
		
		Cursor cursor = db.rawQuery("SELECT * FROM items" + filter_by + " " +order_by, new String[] { min_downloads, min_rating });
		if(cursor.moveToFirst()) {
			do {
				mAppsList.add(
					new AppItem(
						cursor.getInt(cursor.getColumnIndex("id")),
						cursor.getString(cursor.getColumnIndex("pkg")),
						cursor.getString(cursor.getColumnIndex("icon")),
						cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("description")),
						cursor.getFloat(cursor.getColumnIndex("price")),
						cursor.getFloat(cursor.getColumnIndex("current")),
						cursor.getFloat(cursor.getColumnIndex("rating")),
						cursor.getInt(cursor.getColumnIndex("downloads"))
					));
			} while (cursor.moveToNext());
		}
		// The list is changed on the calling thread, but the adapter must be notified on the UI
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAppsListAdapter.notifyDataSetChanged();
			}
		});
		cursor.close();
		
		close();
	}

	/**
	 * Opens and closes the writable database for each row. Because id is the primary key, a
	 * duplicate id makes SQLiteDatabase.insert return -1 and that row is not added.
	 */
	public void insert(int id, String pkg, String icon, String title, String description, double price, double current, double rating, int downloads){
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("pkg", pkg);
		cv.put("icon", icon);
		cv.put("title", title);
		cv.put("description", description);
		cv.put("price", price);
		cv.put("current", current);
		cv.put("rating", rating);
		cv.put("downloads", downloads);
		
		getWritableDatabase().insert("items", null, cv);
		
		close();
	}
	
	private void clear(){
		// The in-memory list is emptied and the adapter notified before the table rows are
		// deleted.
		mAppsList.clear();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAppsListAdapter.notifyDataSetChanged();
			}
		});	
		
		getWritableDatabase().execSQL("DELETE FROM items; VACUUM;");
		close();
	}
	
}
