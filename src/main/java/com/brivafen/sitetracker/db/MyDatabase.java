/*
 * Keeps form answers and material-receipt entries in a local SQLite database with two tables, and
 * returns rows as maps from column name to string value. Saves delete any row with the same key
 * columns and then insert a fresh one, so a save leaves exactly one row for that key. The delete
 * methods first read the row through the matching getter, remove the files it lists, then delete
 * the row. Every method catches and logs its own exceptions, returning 0, null or an empty list
 * instead of throwing. The constructor opens the database through the nested helper, which creates
 * both tables on first open.
 */
package com.brivafen.sitetracker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brivafen.sitetracker.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class MyDatabase {

	/**
	 * Opened once in the constructor and shared by every method below.
	 */
	SQLiteDatabase db;
	myDbHelper myhelper;
	Context context;

	public MyDatabase(Context context) {
		
		myhelper = new myDbHelper(context);
		// The first open of a new database runs myDbHelper.onCreate here, so both tables exist
		// before any other method runs.
		db = myhelper.getWritableDatabase();
		this.context = context;
	}
	
	public static final String id = "id";

	private static final String DATABASE_NAME = "Db1";
	private static final int DATABASE_Version = 1;

	/**
	 * The key is the seven columns form_id through ques_id. Returns the new row id, -1 if
	 * SQLiteDatabase.insert fails, or 0 if an exception is thrown first.
	 */
	public long saveQuesAns(String form_id, String form_code, String project_id, String workflow_id, String stage_id, String substage_id,
			String ques_id, String ques_type, String answer, String note, String request_data, String unload_imgs, String loaded_images) {

		long rowId = 0;
		try {

			// replace any earlier answer to the same question
			db.delete(TableQuesAns, "form_id = ? and form_code = ? and project_id = ? and workflow_id = ? and stage_id = ? and substage_id = ? and ques_id = ?",
					new String[] { form_id, form_code, project_id, workflow_id, stage_id, substage_id, ques_id });

			ContentValues values = new ContentValues();

			values.put("form_id", form_id);
			values.put("form_code", form_code);
			values.put("project_id", project_id);
			values.put("workflow_id", workflow_id);
			values.put("stage_id", stage_id);
			values.put("substage_id", substage_id);
			
			values.put("ques_id", ques_id);
			values.put("ques_type", ques_type);

			values.put("answer", answer);
			values.put("note", note);
			values.put("request_data", request_data);
			values.put("unload_images", unload_imgs);
			values.put("loaded_images", loaded_images);


			// AUTOINCREMENT gives the new row a higher id than any earlier row, which makes a
			// re-saved answer the newest one for getQuesAns().
			rowId = db.insert(TableQuesAns, null, values);
		} catch (Exception e) {
			Log.e("DB", " problem set ansObj " + e);
		}

		return rowId;
	}
	
	/**
	 * The app's copies listed in unload_images are removed from disk before the row is deleted. A
	 * row whose unload_images is missing or not a JSON array is deleted all the same, with no files
	 * removed.
	 */
	public void deleteQuesAns(String form_id, String form_code, String project_id, String workflow_id, String stage_id, String substage_id,
			String ques_id) {

		try {
			HashMap<String, String> data = getQuesAns(form_id, form_code, project_id, workflow_id, stage_id, substage_id, ques_id);
			// Starting with an empty array means the loop runs zero times when the stored value
			// cannot be parsed.
			JSONArray pending_imgs = new JSONArray();
			try {
				// When no row matches, data is null and the NullPointerException is caught here as
				// well, so the method goes on to a delete that matches nothing.
				pending_imgs = new JSONArray(data.get("unload_images"));
			} catch (Exception e) {
				Log.e("DB", " no pending images " + e);
			}

			for (int k = 0; k < pending_imgs.length(); k++) {
				// Missing paths, and the user's own files outside the app's cache folder, are
				// skipped. The result of delete is ignored, so a file that cannot be removed does
				// not stop the row deletion.
				if (new File(pending_imgs.getString(k)).exists() && FileUtils.isAppCopy(context, pending_imgs.getString(k))) {
					new File(pending_imgs.getString(k)).delete();
				}
			}
		
			// Uses the same seven-column condition as saveQuesAns, so it removes every row that
			// save would replace.
			db.delete(TableQuesAns, "form_id = ? and form_code = ? and project_id = ? and workflow_id = ? and stage_id = ? and substage_id = ? and ques_id = ?",
					new String[] { form_id, form_code, project_id, workflow_id, stage_id, substage_id, ques_id });
			
			
		} catch (Exception e) {
			Log.e("DB", " problem delete " + e);
		}

	}

	/**
	 * Counts rows by fetching every id and taking the cursor size. Returns 0 if the query throws.
	 */
	public int getQuesAnsCount() {
		int c = 0;
		try {
			Cursor getRow = db.rawQuery("SELECT id FROM " + TableQuesAns, new String[] {});
			c = getRow.getCount();
			getRow.close();
		} catch (Exception e) {
			Log.e(tag, "" + e);
		}
		return c;

	}
	
	/**
	 * Returns the first matching row, or null when none matches or the query throws. The caller
	 * must check for null before reading keys.
	 */
	public HashMap<String, String> getQuesAns(String form_id, String form_code, String project_id, String workflow_id, String stage_id,
			String substage_id, String ques_id) {

		HashMap<String, String> data = null;
		try {
			Cursor getVal = db.rawQuery("SELECT * FROM " + TableQuesAns + " where form_id = ? and form_code = ? and project_id = ? and workflow_id = ? and stage_id = ? and substage_id = ? and ques_id = ? ",
					new String[] { form_id, form_code, project_id, workflow_id, stage_id, substage_id, ques_id });

			// On an empty result moveToFirst returns false and the count check below skips every
			// read, so the cursor is never read past its end.
			getVal.moveToFirst();
			if (getVal.getCount() > 0) {
				data = new HashMap<String, String>();

				data.put("form_id", getVal.getString(getVal.getColumnIndex("form_id")));
				data.put("form_code", getVal.getString(getVal.getColumnIndex("form_code")));
				data.put("project_id", getVal.getString(getVal.getColumnIndex("project_id")));
				data.put("workflow_id", getVal.getString(getVal.getColumnIndex("workflow_id")));
				data.put("stage_id", getVal.getString(getVal.getColumnIndex("stage_id")));
				data.put("substage_id", getVal.getString(getVal.getColumnIndex("substage_id")));

				data.put("ques_id", getVal.getString(getVal.getColumnIndex("ques_id")));
				data.put("ques_type", getVal.getString(getVal.getColumnIndex("ques_type")));

				data.put("answer", getVal.getString(getVal.getColumnIndex("answer")));
				data.put("note", getVal.getString(getVal.getColumnIndex("note")));
				data.put("request_data", getVal.getString(getVal.getColumnIndex("request_data")));
				data.put("unload_images", getVal.getString(getVal.getColumnIndex("unload_images")));
				data.put("loaded_images", getVal.getString(getVal.getColumnIndex("loaded_images")));
			}
			getVal.close();

		} catch (Exception e) {
			Log.e(tag, "" + e);
		}
		return data;
	}

	/**
	 * Although it returns a list, the query is limited to one row, so the list holds at most the
	 * answer with the highest id. For example, with ids 3, 7 and 5 stored, only the row with id 7
	 * comes back.
	 */
	public ArrayList<HashMap<String, String>> getQuesAns() {

		ArrayList<HashMap<String, String>> datalist = new ArrayList<HashMap<String, String>>();
		try {
			Cursor getVal = db.rawQuery("SELECT * FROM " + TableQuesAns + " order by id desc limit 1", null);

			if (getVal.getCount() > 0) {
				if (getVal.moveToFirst()) {
					do {

						HashMap<String, String> data = new HashMap<String, String>();

						data.put("form_id", getVal.getString(getVal.getColumnIndex("form_id")));
						data.put("form_code", getVal.getString(getVal.getColumnIndex("form_code")));
						data.put("project_id", getVal.getString(getVal.getColumnIndex("project_id")));
						data.put("workflow_id", getVal.getString(getVal.getColumnIndex("workflow_id")));
						data.put("stage_id", getVal.getString(getVal.getColumnIndex("stage_id")));
						data.put("substage_id", getVal.getString(getVal.getColumnIndex("substage_id")));

						data.put("ques_id", getVal.getString(getVal.getColumnIndex("ques_id")));
						data.put("ques_type", getVal.getString(getVal.getColumnIndex("ques_type")));
						data.put("answer", getVal.getString(getVal.getColumnIndex("answer")));
						data.put("note", getVal.getString(getVal.getColumnIndex("note")));
						data.put("request_data", getVal.getString(getVal.getColumnIndex("request_data")));
						data.put("unload_images", getVal.getString(getVal.getColumnIndex("unload_images")));
						data.put("loaded_images", getVal.getString(getVal.getColumnIndex("loaded_images")));
						datalist.add(data);

					} while (getVal.moveToNext());
				}
			}
			getVal.close();
		} catch (Exception e) {
			Log.e(tag, "" + e);
		}
		return datalist;

	}

	/**
	 * The key is project_id, order_id and order_item_id. Return values follow saveQuesAns: the row
	 * id, -1 on insert failure, or 0 on an exception.
	 */
	public long saveMaterial(String project_id, String order_id, String order_item_id, String ordered_qty, String receive_qty, String damage_qty, String remarks, String photo, String path) {

		long rowId = 0;
		try {

			// replace any earlier entry for the same order item
			db.delete(TableMaterial, "project_id = ? and order_id = ? and order_item_id = ?", new String[] { project_id, order_id, order_item_id });

			ContentValues values = new ContentValues();

			values.put("project_id", project_id);
			values.put("order_id", order_id);
			values.put("order_item_id", order_item_id);
			values.put("ordered_qty", ordered_qty);
			values.put("receive_qty", receive_qty);
			values.put("damage_qty", damage_qty);
			values.put("remarks", remarks);
			values.put("photo", photo);
			values.put("path", path);
			rowId = db.insert(TableMaterial, null, values);
		} catch (Exception e) {
			Log.e("DB", " problem set ansObj " + e);
		}

		return rowId;
	}

	/**
	 * The file at "path", when there is one, is removed before the row. If no row exists,
	 * getMaterial returns null and the resulting exception skips the row delete.
	 */
	public void deleteMaterial(String project_id, String order_id, String order_item_id) {

		try {
			HashMap<String, String> data = getMaterial(project_id, order_id, order_item_id);
			
			// The null check keeps a null path out of the File constructor, which would throw and
			// skip the row delete.
			if (data.get("path") != null && new File(data.get("path")).exists()) {
				new File(data.get("path")).delete();
			}
			
			db.delete(TableMaterial, "project_id = ? and order_id = ? and order_item_id = ?", new String[] { project_id, order_id, order_item_id });

		} catch (Exception e) {
			Log.e("DB", " problem delete admin " + e);
		}

	}

	/**
	 * Same pattern as the seven-argument getQuesAns: the first match, or null when none matches or
	 * on error.
	 */
	public HashMap<String, String> getMaterial(String project_id, String order_id, String order_item_id) {

		HashMap<String, String> data = null;
		try {
			Cursor getVal = db.rawQuery("SELECT * FROM " + TableMaterial + " where project_id = ? and order_id = ? and order_item_id = ? ",
					new String[] {project_id, order_id, order_item_id});

			getVal.moveToFirst();
			if (getVal.getCount() > 0) {
				data = new HashMap<String, String>();
				
				data.put("project_id", getVal.getString(getVal.getColumnIndex("project_id")));
				data.put("order_id", getVal.getString(getVal.getColumnIndex("order_id")));
				data.put("order_item_id", getVal.getString(getVal.getColumnIndex("order_item_id")));
				data.put("ordered_qty", getVal.getString(getVal.getColumnIndex("ordered_qty")));
				data.put("receive_qty", getVal.getString(getVal.getColumnIndex("receive_qty")));
				data.put("damage_qty", getVal.getString(getVal.getColumnIndex("damage_qty")));
				data.put("remarks", getVal.getString(getVal.getColumnIndex("remarks")));
				data.put("photo", getVal.getString(getVal.getColumnIndex("photo")));
				data.put("path", getVal.getString(getVal.getColumnIndex("path")));
				
			}
			getVal.close();

		} catch (Exception e) {
			Log.e(tag, "" + e);
		}
		return data;
	}
	
	/**
	 * Returns every item of one order. Without ORDER BY, SQLite does not fix the order of the
	 * rows.
	 */
	public ArrayList<HashMap<String, String>> getMaterialList(String project_id, String order_id) {

		ArrayList<HashMap<String, String>> datalist = new ArrayList<HashMap<String, String>>();
		try {
			Cursor getVal = db.rawQuery("SELECT * FROM " + TableMaterial + " where project_id = ? and order_id = ? ", new String[] {project_id, order_id});

			if (getVal.getCount() > 0) {
				if (getVal.moveToFirst()) {
					do {

						HashMap<String, String> data = new HashMap<String, String>();
						
						data.put("project_id", getVal.getString(getVal.getColumnIndex("project_id")));
						data.put("order_id", getVal.getString(getVal.getColumnIndex("order_id")));
						data.put("order_item_id", getVal.getString(getVal.getColumnIndex("order_item_id")));
						data.put("ordered_qty", getVal.getString(getVal.getColumnIndex("ordered_qty")));
						data.put("receive_qty", getVal.getString(getVal.getColumnIndex("receive_qty")));
						data.put("damage_qty", getVal.getString(getVal.getColumnIndex("damage_qty")));
						data.put("remarks", getVal.getString(getVal.getColumnIndex("remarks")));
						data.put("photo", getVal.getString(getVal.getColumnIndex("photo")));
						data.put("path", getVal.getString(getVal.getColumnIndex("path")));
						datalist.add(data);

					} while (getVal.moveToNext());
				}
			}
			getVal.close();
		} catch (Exception e) {
			Log.e(tag, "" + e);
		}
		return datalist;

	}

	public ArrayList<HashMap<String, String>> getMaterialList() {

		ArrayList<HashMap<String, String>> datalist = new ArrayList<HashMap<String, String>>();
		try {
			// Limited to one row with no ORDER BY, so the list holds at most one material row from
			// any order, and the query does not say which one.
			Cursor getVal = db.rawQuery("SELECT * FROM " + TableMaterial+ " limit 1", new String[] {});

			if (getVal.getCount() > 0) {
				if (getVal.moveToFirst()) {
					do {

						HashMap<String, String> data = new HashMap<String, String>();
						
						data.put("project_id", getVal.getString(getVal.getColumnIndex("project_id")));
						data.put("order_id", getVal.getString(getVal.getColumnIndex("order_id")));
						data.put("order_item_id", getVal.getString(getVal.getColumnIndex("order_item_id")));
						data.put("ordered_qty", getVal.getString(getVal.getColumnIndex("ordered_qty")));
						data.put("receive_qty", getVal.getString(getVal.getColumnIndex("receive_qty")));
						data.put("damage_qty", getVal.getString(getVal.getColumnIndex("damage_qty")));
						data.put("remarks", getVal.getString(getVal.getColumnIndex("remarks")));
						data.put("photo", getVal.getString(getVal.getColumnIndex("photo")));
						data.put("path", getVal.getString(getVal.getColumnIndex("path")));
						datalist.add(data);

					} while (getVal.moveToNext());
				}
			}
			getVal.close();
		} catch (Exception e) {
			Log.e(tag, "" + e);
		}
		return datalist;

	}
	
	/**
	 * Log tag for the read methods. The save and delete methods log under "DB" instead.
	 */
	String tag = "MyDataBase";

	public static final String TableQuesAns = "ques_ans";
	/**
	 * Every column except id is TEXT. No unique constraint covers the key columns, so one row per
	 * key rests only on the delete in saveQuesAns.
	 */
	static String cTableQuesAns = " CREATE TABLE IF NOT EXISTS "
			+ TableQuesAns
			+ " ( id  INTEGER  PRIMARY KEY AUTOINCREMENT , form_id TEXT DEFAULT NULL , form_code TEXT DEFAULT NULL , project_id TEXT DEFAULT NULL, workflow_id TEXT DEFAULT NULL ,  stage_id TEXT DEFAULT NULL , substage_id TEXT DEFAULT NULL , ques_id TEXT, ques_type TEXT, answer TEXT, note TEXT, request_data TEXT, unload_images TEXT, loaded_images TEXT );";

	
	public static final String TableMaterial = "materials";
	/**
	 * Quantities are stored as TEXT, so callers get them back as strings and must parse them. As
	 * with ques_ans, uniqueness per order item comes only from saveMaterial's delete.
	 */
	static String cTableMaterial = " CREATE TABLE IF NOT EXISTS "
			+ TableMaterial
			+ " ( id  INTEGER  PRIMARY KEY AUTOINCREMENT , project_id TEXT, order_id TEXT , order_item_id TEXT, ordered_qty TEXT ,  receive_qty TEXT , damage_qty TEXT , remarks TEXT , photo TEXT, path TEXT );";
	
	/**
	 * Static nested class, so it reaches only the outer static fields, such as the table names and
	 * CREATE statements.
	 */
	static class myDbHelper extends SQLiteOpenHelper {

		private Context context;

		public myDbHelper(Context context) {
			// SQLiteOpenHelper compares this version with the one stored in the database file and
			// calls onCreate for a new file or onUpgrade when this number is higher.
			super(context, DATABASE_NAME, null, DATABASE_Version);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Both statements use IF NOT EXISTS, so running them against tables that already exist
			// does not fail.
			db.execSQL(cTableQuesAns);
			db.execSQL(cTableMaterial);
		}

		/**
		 * Raising DATABASE_Version runs this method, which leaves both tables unchanged. onCreate
		 * does not run again for an existing database.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
}
