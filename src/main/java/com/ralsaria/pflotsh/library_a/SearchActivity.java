/*
 * Lets the user pick a place by name from a bundled SQLite places table, or from a list of
 * recently picked places, and returns its coordinates to the caller as a RESULT_OK intent with
 * latitude and longitude extras. onCreate opens the database and loads the history from the
 * default shared preferences, where it is kept as a Gson JSON array of Place2, and the list then
 * shows that history. Typing three or more characters in the action-bar SearchView switches the
 * list to a cursor adapter over up to twenty matching rows, and shorter text switches it back to
 * the history. Tapping a search result moves it to, or inserts it at, the front of the stored
 * history before the activity finishes. The clear button wipes the history.
 */
package com.ralsaria.pflotsh.library_a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Arrays;

import android.widget.CursorAdapter;
import androidx.preference.PreferenceManager;

public class SearchActivity extends AppCompatActivity {

    /**
     * Gson serializes this into the history preference, and its three fields are the whole stored
     * record.
     */
    class Place2 {
        double latitude;
        double longitude;
        String name;

        /**
         * Two places are equal when both coordinates match exactly and the name is ignored, so
         * rows with different names at the same coordinates count as one history entry.
         */
        @Override
        public boolean equals(Object object) {
            if (object.getClass() != Place2.class)
                return false;

            Place2 other = (Place2) object;

            return this.latitude == other.latitude && this.longitude == other.longitude;
        }
    }

    ListView listView;
    CursorAdapter cursorAdapter;
    /**
     * Recently picked places, newest first, with at most fifteen written by a click. It is null
     * after the clear button is pressed.
     */
    Place2 history[];
    /**
     * Adapter for the history list; onItemClick tells it apart from cursorAdapter by comparing
     * classes.
     */
    ArrayAdapter adapter;
    SQLiteDatabase database;
    /**
     * Preference key for the history JSON. onCreate reads it, and a result click and the clear
     * button write it.
     */
    final String historyKey = "com.example.pflotsh.placeshistorypreference";
    final String tag = "SearchActivity";
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.resultList);

        // open database
        DatabaseHelper myDbHelper = new DatabaseHelper(this);
        // If either step fails, an Error is thrown, since every later query needs this database.
        try {
            myDbHelper.createDatabase();
            myDbHelper.openDatabase();
        } catch (Exception e) {
            throw new Error("Unable to create database");
        }

        database = myDbHelper.getWritableDatabase();

        // The indexes are built on each start, and IF NOT EXISTS makes repeats no-ops. The
        // population index serves the search's ORDER BY population, and a failure here is only
        // logged.
        try {
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_lat on places(latitude);");
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_lon on places(longitude);");
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_pop on places(population);");
        } catch (SQLException e) {
            Log.e(tag, "Exception: " + e.getLocalizedMessage());
        }

        // Read history from preference
        String historyStr = PreferenceManager.getDefaultSharedPreferences(this).getString(historyKey, "");
        Gson gson = new Gson();

        // Strings of three characters or fewer are not parsed; history then stays null and becomes
        // an empty array below.
        if (historyStr.length() > 3) {
            history = gson.fromJson(historyStr, Place2[].class);
        }

        if (history == null) {
            history = new Place2[0];
        }

        // Trailing entries with a null name are dropped, e.g. [A, B, unnamed] becomes [A, B]. A
        // null-named entry before a named one stays.
        while (history.length > 0 && history[history.length-1].name == null) {
            history = Arrays.copyOfRange(history, 0, history.length - 1);
        }

        showHistory();
    }

    @Override
    protected void onDestroy() {
        // Releasing the adapter's cursor closes it before the database it reads from is closed.
        if (cursorAdapter != null)
            cursorAdapter.changeCursor(null);
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        // The SearchView only exists once the menu is built, so the listeners for it and for the
        // list are attached here; until then, taps on the list do nothing.
        searchView = (SearchView) menu.findItem(R.id.searchItem).getActionView();
        searchView.setBackgroundColor(getResources().getColor(R.color.searchBackground));
        // Shown expanded and focused so the user can type at once.
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.setQueryHint(getResources().getString(R.string.searchHint));

        // remove search icon
        ImageView searchImage = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        ((ViewGroup) searchImage.getParent()).removeView(searchImage);

        searchView.requestFocusFromTouch();

        // let the clear button also clear the history
        try {
            // Reaches into SearchView by the field name "mCloseButton". If that field is missing or not an
            // ImageView, the custom clear action is skipped or the cast throws.
            Field clearButtonDeclaredField = SearchView.class.getDeclaredField("mCloseButton");
            clearButtonDeclaredField.setAccessible(true);
            ImageView closeButton = (ImageView) clearButtonDeclaredField.get(searchView);

            if (closeButton != null) {
                final SearchActivity activity = this;

                // Replaces the button's own handler. Besides emptying the query, it sets history
                // to null, stores a short JSON string under the key so the next onCreate parses
                // nothing, and empties the list.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.searchView.setQuery("", false);
                        // Forget the elements in the search widget
                        activity.history = null;
                        PreferenceManager.getDefaultSharedPreferences(activity).
                                edit().putString(activity.historyKey, new Gson().toJson("")).apply();
                        activity.listView.setAdapter(null);
                    }
                });
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.e("storm", "Query changed: " + newText);
                // Here is where we are going to implement our filter logic
                if (newText.length() > 2) {
                    // The typed text is bound as an argument inside a LIKE pattern, so "ber"
                    // matches any place whose name, German name or English name contains it. Only
                    // the twenty most populous matches come back.
                    String pattern = "%" + newText + "%";
                    Cursor c = database.rawQuery("Select * from places where name like ? OR name_de like ? OR name_en like ? order by population DESC limit 20", new String[]{pattern, pattern, pattern});
                    if (cursorAdapter == null) {
                        // The first query creates the adapter, with each row inflated from
                        // place_item.
                        cursorAdapter = new CursorAdapter(SearchActivity.this, c, 0) {
                            @Override
                            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                                return LayoutInflater.from(context).inflate(R.layout.place_item, parent, false);
                            }

                            @Override
                            public void bindView(View view, Context context, Cursor cursor) {
                                String name = "";

                                // Label choice: the German name when the app's language code is
                                // de, then the English name, then the plain name column.
                                if (SearchActivity.this.getString(R.string.languageCode).equals("de")) {
                                    name = cursor.getString(cursor.getColumnIndex("name_de"));
                                    if (name == null || name.equals("")) {
                                        name = "";
                                    }
                                }

                                if (name.equals("")) {
                                    name = cursor.getString(cursor.getColumnIndex("name_en"));
                                    if (name == null || name.equals("")) {
                                        name = cursor.getString(cursor.getColumnIndex("name"));
                                    }
                                }

                                // The is_in region is cut to its first two comma-separated parts
                                // and then spaced. For example, "Bavaria,Germany,Europe" has its
                                // second comma at index 15, becomes "Bavaria,Germany", and then
                                // "Bavaria, Germany". A value with a single comma is only spaced.
                                String region = cursor.getString(cursor.getColumnIndex("is_in"));

                                if (region != null && region.equals("") == false) {
                                    if(region.contains(",")) {
                                        int secondComma = region.indexOf(",", region.indexOf(",")+1);
                                        if (secondComma != -1)
                                            region = region.substring(0, secondComma);
                                    }

                                    region = region.replace(",", ", ");
                                }

                                TextView placeName = view.findViewById(R.id.placeName);
                                TextView placeRegion = view.findViewById(R.id.placeRegion);

                                placeName.setText(name);
                                placeRegion.setText(region);
                            }
                        };
                    } else {
                        // Changing the cursor reuses the adapter for every later query and closes
                        // the one before.
                        cursorAdapter.changeCursor(c);
                    }
                    // Set on every query because showHistory may have switched the list to the
                    // history adapter.
                    listView.setAdapter(cursorAdapter);
                }
                else
                    showHistory();

                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                double latitude, longitude;

                // The list's current adapter decides the source. With no cursor adapter yet, or
                // with the history adapter shown, position indexes history directly and the stored
                // history is left unchanged.
                if (cursorAdapter == null || listView.getAdapter().getClass().equals(cursorAdapter.getClass()) == false) {
                    Place2 p = history[position];
                    latitude = p.latitude;
                    longitude = p.longitude;
                }
                else {
                    Log.e("storm", "On Click: " + position);

                    Place2 p = getPlaceAt(position);
                    latitude = p.latitude;
                    longitude = p.longitude;

                    Place2 newHistory[];

                    if (history != null) {
                        boolean found = false;
                        int foundIndex = -1;
                        for (int i = 0; i < history.length; i++) {
                            if (history[i].equals(p)) {
                                found = true;
                                foundIndex = i;
                                break;
                            }
                        }

                        // Example: history [A, B, C] with B found at 1; A goes to slot 1, C stays
                        // in slot 2, and B is put in slot 0 below, giving [B, A, C] with the same
                        // length.
                        if (found) {
                            // Move the found place to the front, shifting the ones before it back
                            newHistory = new Place2[history.length];
                            for (int i = 0; i < history.length; i++) {
                                if (i != foundIndex) {
                                    if (i > foundIndex)
                                        newHistory[i] = history[i];
                                    else
                                        newHistory[i + 1] = history[i];
                                }
                            }
                        } else {
                            // Insert place as first element in the history
                            int count = history.length + 1;
                            if (count > 15)
                                count = 15;

                            newHistory = new Place2[count];

                            for (int i = 0; i < count - 1; i++) {
                                newHistory[i + 1] = history[i];
                            }
                        }
                        newHistory[0] = p;
                    } else {
                        newHistory = new Place2[1];
                        newHistory[0] = p;
                    }

                    // Only the preference is written, because the activity finishes just below.
                    String historyStr = new Gson().toJson(newHistory);
                    PreferenceManager.getDefaultSharedPreferences(SearchActivity.this).edit().putString(historyKey, historyStr).apply();
                }

                // Both branches end here, returning the chosen coordinates to the caller.
                Intent intent = new Intent();
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Colours the SearchView's inner text field and close button, looked up by their AppCompat
        // ids, with the theme text colour. The unlimited max width lets the view fill the action
        // bar.
        EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.textColor));
        searchEditText.setHintTextColor(getResources().getColor(R.color.textColor));

        ImageView searchClose = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        searchClose.setColorFilter(getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_ATOP);
        searchView.setMaxWidth(Integer.MAX_VALUE);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Reads row idx from the adapter's current cursor, so it must only be called while
     * cursorAdapter holds the result list on screen. It returns the plain name column, not the
     * localized label that bindView shows.
     */
    public Place2 getPlaceAt(int idx) {
        Cursor c = cursorAdapter.getCursor();
        c.moveToPosition(idx);
        Log.v("storm", "Clicked: " + c.getString(c.getColumnIndex("name")));

        Place2 p = new Place2();
        p.latitude = c.getDouble(c.getColumnIndex("latitude"));
        p.longitude = c.getDouble(c.getColumnIndex("longitude"));
        p.name = c.getString(c.getColumnIndex("name"));

        return p;
    }

    /**
     * Shows history as a one-line list, each row with a leading space and a place icon. When
     * history is null, the list keeps whatever adapter it has.
     */
    public void showHistory() {
        if (history != null) {
            adapter = new ArrayAdapter(SearchActivity.this, android.R.layout.simple_list_item_1, history) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reads the live history array rather than the adapter's item, and turns a
                    // null name into an empty label.
                    String name = history[position].name;

                    if (name == null || name.equals(""))
                        name = "";
                    else
                        name = history[position].name;

                    View row = super.getView(position, convertView, parent);
                    TextView textView = (TextView) row;
                    textView.setText(" " + name);
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.place_icon, 0, 0, 0);
                    return row;
                }
            };
            listView.setAdapter(adapter);
        }
    }
}
