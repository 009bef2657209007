package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The places database used by the search. The table "places" is filled once from the bundled
 * CSV file res/raw/places.csv (header: name,name_de,name_en,is_in,population,latitude,longitude).
 * The _id column lets a CursorAdapter use query results directly.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "places.db";
	private static final int DATABASE_VERSION = 1;

	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS places ("
			+ "_id INTEGER PRIMARY KEY, name TEXT, name_de TEXT, name_en TEXT, is_in TEXT, "
			+ "population INTEGER, latitude REAL, longitude REAL);";

	private final Context context;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The imported rows are discarded here, and the next createDatabase refills the empty
		// table.
		db.execSQL("DROP TABLE IF EXISTS places;");
		onCreate(db);
	}

	/**
	 * Creates the table when it is missing and fills it from R.raw.places when it is empty. All
	 * rows go in with one transaction, so a failed import leaves the table empty and the next call
	 * tries again.
	 *
	 * @throws IOException when the bundled file cannot be read
	 */
	public void createDatabase() throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		// onCreate runs only when the file is new, so the table is ensured here too. IF NOT EXISTS
		// makes this repeatable.
		db.execSQL(CREATE_TABLE);
		// Any row means a finished import, because the transaction never leaves a partly filled
		// table.
		if (DatabaseUtils.queryNumEntries(db, "places") > 0) {
			return;
		}

		try (InputStream in = context.getResources().openRawResource(R.raw.places);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			// The header: the file lists the columns in the table's order.
			String line = reader.readLine();
			SQLiteStatement insert = db.compileStatement("INSERT INTO places "
					+ "(name, name_de, name_en, is_in, population, latitude, longitude) VALUES (?, ?, ?, ?, ?, ?, ?);");
			db.beginTransaction();
			try {
				while ((line = reader.readLine()) != null) {
					List<String> fields = parseLine(line);
					insert.clearBindings();
					// Columns 1-4 are text, and an empty field is stored as NULL rather than "".
					for (int i = 0; i < 4; i++) {
						String value = fields.get(i);
						if (value.isEmpty()) {
							insert.bindNull(i + 1);
						} else {
							insert.bindString(i + 1, value);
						}
					}
					// The three numbers must be present. An empty field or a short line throws an
					// unchecked exception and rolls back the whole import.
					insert.bindLong(5, Long.parseLong(fields.get(4)));
					insert.bindDouble(6, Double.parseDouble(fields.get(5)));
					insert.bindDouble(7, Double.parseDouble(fields.get(6)));
					insert.executeInsert();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				insert.close();
			}
		}
	}

	/**
	 * Opens the database for reading and writing.
	 */
	public void openDatabase() throws SQLException {
		getWritableDatabase();
	}

	/**
	 * Splits one CSV line. Fields may be quoted with double quotes, a quoted field may hold commas,
	 * and two double quotes inside a quoted field stand for one.
	 */
	static List<String> parseLine(String line) {
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		// A quote inside an unquoted field also switches to quoted mode.
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"') {
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						field.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c != '\r') {
				field.append(c);
			}
		}
		// The last field is always added. An empty line gives one empty field, and a trailing
		// comma gives an empty last field.
		fields.add(field.toString());
		return fields;
	}
}
