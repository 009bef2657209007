/*
 * Lists saved map favorites and lets the user add, delete or pick one. Favorites are kept as one
 * JSON array under a single shared preference key; each add or delete writes the whole array back
 * and notifies the list adapter, which reads the favorites field. The map position, zoom,
 * timestamp and image type to save come in as intent extras. Picking an entry returns it as JSON
 * with RESULT_OK, while the done button returns RESULT_CANCELED. On first use a built-in default
 * list is created and stored.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.preference.PreferenceManager;

public class FavoritesActivity extends BaseActivity {
	/**
	 * Replaced, never resized, on each add or delete; the adapter reads this field on every call,
	 * so assigning it and notifying is enough to refresh the list.
	 */
	Favorite[] favorites;
	ListView listView;
	/**
	 * Caller's map state, copied into a new favorite depending on the option chosen in the add
	 * dialog.
	 */
	long timestamp;
	double latitude;
	double longitude;
	float zoom;
	String imageType;
	private final String tag = "FavoritesActivity";

	/**
	 * Holds a row's views in its tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView icon;
		ImageView deleteButton;
		TextView nameView;
	}

	/**
	 * Asks for confirmation before deleting; the index refers to the array passed in.
	 */
	private void removeFavorite(Favorite[] favorites, int index) {
		String dialogMessage = getString(R.string.remove) + ": " + favorites[index].name + " ?";
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FavoritesActivity.this);
		dialogBuilder.setTitle(dialogMessage);
		// Deletion runs only on confirmation; cancelling leaves the stored list unchanged.
		dialogBuilder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteFavorite(favorites, index);
			}
		})
				// Add action buttons
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		dialogBuilder.show();
	}

	private void showAddDialog(Favorite[] favorites) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FavoritesActivity.this);
		View view = getLayoutInflater().inflate( R.layout.dialog_add_favorite, null);
		final RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
		RadioButton radioButton = radioGroup.findViewById(R.id.defaultOption);
		// Preselecting the default option ensures a radio button is checked when add is pressed.
		radioButton.setChecked(true);
		final EditText input = view.findViewById(R.id.nameInput);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Posted so the keyboard request runs on a later pass of the UI thread, after
					// the focus change has been handled.
					input.post(new Runnable() {
							public void run() {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
							}
					});
				}
			});
		input.requestFocus();

		dialogBuilder.setView(view)
				// Add action buttons
				.setPositiveButton(R.string.add, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int id) {
						 dialog.cancel();
					 }
				});
		final AlertDialog dialog = dialogBuilder.show();
		// getButton returns null until the dialog is shown, and a listener set here replaces the
		// builder's auto-dismiss, so empty input or a command can keep the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int radioButtonID = radioGroup.getCheckedRadioButtonId();
				View radio = radioGroup.findViewById(radioButtonID);
				// The option's position picks the copied fields: 0 takes position, zoom, timestamp
				// and image type; 1 takes position and zoom; 2 takes only the image type; a higher
				// position keeps just the name.
				int idx = radioGroup.indexOfChild(radio);
				String text = input.getText().toString();
				// An empty name is ignored and the dialog stays open.
				if(text.length() < 1) return;
				// Hidden commands typed into the name field
				if(text.startsWith("@lang:")) {
					// E.g. "@lang:DE" gives "de", two characters, so the app restarts with that
					// locale; any other length only finishes the activity.
					String lang = text.replace("@lang:", "").toLowerCase();
					if(lang.length() == 2) {
						restartWithLanguage(lang, true);
					}
					finish();
					return;
				} else if(text.startsWith("@suppressforecast")) {
					// Flips the forecast preference (default true) and closes the activity without
					// adding a favorite.
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences((FavoritesActivity.this));
					boolean showForecast = settings.getBoolean("com.ralsaria.pflotsh.showforecast",true);
					settings.edit().putBoolean("com.ralsaria.pflotsh.showforecast", !showForecast).apply();
					finish();

					return;
				} else if(text.startsWith("@showlayerinfo")) {
					// Flips the layer info preference (default false) and toasts the new state;
					// the dialog stays open.
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences((FavoritesActivity.this));
					boolean showLayerInfo = settings.getBoolean("com.ralsaria.library.layerinfo.preferencekey", false);
					settings.edit().putBoolean("com.ralsaria.library.layerinfo.preferencekey", !showLayerInfo).apply();
					Toast.makeText(FavoritesActivity.this,(!showLayerInfo ? "Show" : "Hide") + " layerinfo",Toast.LENGTH_SHORT).show();
					return;
				}
				// Copied one element longer with the new favorite in the last slot, so entries are
				// appended.
				Favorite[] newFavorites = Arrays.copyOf(favorites, favorites.length + 1);
				Favorite favorite = new Favorite();
				favorite.name = text;
				if(idx < 2) {
					favorite.longitude = longitude;
					favorite.latitude = latitude;
					favorite.zoom = zoom;
				}
				if(idx == 0) {
					favorite.timestamp = timestamp ;
				}
				if ((idx == 0) || (idx == 2)) {
					favorite.imageType = imageType;
				}
				newFavorites[newFavorites.length - 1] = favorite;
				String favoritesJson = new Gson().toJson( newFavorites );
				Log.v(tag, favoritesJson);
				PreferenceManager.getDefaultSharedPreferences(FavoritesActivity.this).edit().putString("com.ralsaria.pflotshstorm.favorites", favoritesJson).apply();
				// The field is assigned before notifyDataSetChanged so the adapter sees the new
				// length.
				FavoritesActivity.this.favorites = newFavorites ;
				((BaseAdapter) FavoritesActivity.this.listView.getAdapter()).notifyDataSetChanged();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Rebuilds the list without that index, then stores it and refreshes the list view. An index out
	 * of range removes nothing.
	 */
	private void deleteFavorite( Favorite[] favorites, int index  ) {
		List<Favorite> newList = new ArrayList<>();
		// E.g. three entries and index 1 keep entries 0 and 2.
		for(int i=0;i<favorites.length;i++) {
			if(index != i) {
				newList.add(favorites[i]);
			}
		}
		// The parameter shadows the field; this.favorites stores the result where the adapter
		// reads it.
		this.favorites = newList.toArray( new Favorite[ newList.size() ] );
		String favoritesJson = new Gson().toJson( this.favorites );
		Log.v(tag, "Favorites after deletion: " + favoritesJson);
		PreferenceManager.getDefaultSharedPreferences(FavoritesActivity.this).edit().putString("com.ralsaria.pflotshstorm.favorites", favoritesJson).apply();
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * With exitProcess the process exits right after the relaunch is started, so the new task picks up
	 * the stored locale.
	 */
	private boolean restartWithLanguage(String lang, boolean exitProcess) {
		// Set before the relaunch so the new activity's attachBaseContext wraps its context with
		// this language.
		LocaleHelper.setLocale(FavoritesActivity.this, lang);
		// NEW_TASK with CLEAR_TASK replaces the whole task with a fresh instance of this activity.
		Intent intent = new Intent(FavoritesActivity.this, FavoritesActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		if(exitProcess) {
			System.exit(0);
			finish();
		} else {
			Toast.makeText(FavoritesActivity.this, "Activity restarted",Toast.LENGTH_SHORT).show();
		}
		return true;

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_favorites );
		// Missing extras default to 0, and imageType to null.
		timestamp = getIntent().getLongExtra("timestamp", 0);
		latitude = getIntent().getDoubleExtra("latitude", 0);
		longitude = getIntent().getDoubleExtra("longitude", 0);
		zoom = getIntent().getFloatExtra("zoom", 0);
		imageType = getIntent().getStringExtra("imageType");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences((this));
		String favoritesString = settings.getString("com.ralsaria.pflotshstorm.favorites","[]");

		Button addButton = findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the field's value at click time, so the dialog builds on the latest list.
				showAddDialog( favorites );
			}
		});
		Button doneButton = findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without choosing a favorite; 0 for both animations suppresses the
				// transition.
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0,0);
			}
		});

		// An empty stored array, as on first run, is replaced by built-in defaults that are then
		// stored, so deleting every favorite brings them back on the next launch.
		if(favoritesString.equals("[]")) {
			// The app name resource chooses between a five-entry and a single-entry default list.
			if (getString(R.string.app_name).equals("Pflotsh Storm")) {
				favorites = new Favorite[5];
				Favorite braunsbach = new Favorite();
				braunsbach.latitude = 49.0878;
				braunsbach.longitude = 9.8179;
				braunsbach.timestamp = 1464537600000L;
				braunsbach.zoom = 9;
				braunsbach.name = "Braunsbach 2016";
				favorites[0] = braunsbach;

				Favorite simbach = new Favorite();
				simbach.latitude = 48.28943;
				simbach.longitude = 13.02147;
				simbach.timestamp = 1464710400000L;
				simbach.name = "Simbach 2016";
				simbach.zoom = 9;
				favorites[1] = simbach;

				Favorite thun = new Favorite();
				thun.latitude = 46.817;
				thun.longitude = 7.59495;
				thun.timestamp = 1496242800000L;
				thun.zoom = 9;
				thun.name = "Thun 2017";
				favorites[2] = thun;
				//1. August 2017
				Favorite augustFirst = new Favorite();
				augustFirst.latitude = 46.6;
				augustFirst.longitude = 8.55;
				augustFirst.timestamp = 1501604400000L;
				augustFirst.zoom = 9;
				augustFirst.name = "1. August 2017";
				favorites[3] = augustFirst;

				Favorite burglind = new Favorite();
				burglind.latitude = 48.35227285867224;
				burglind.longitude = 10.908002598;
				burglind.timestamp = 1514970000000L;
				burglind.name = "Burglind 2018";
				burglind.zoom = 9;
				favorites[4] = burglind;

			} else {
				// Unlike the five-entry list, this default also carries an image type.
				favorites = new Favorite[1];
				Favorite augustFirst = new Favorite();
				augustFirst.latitude = 46.6;
				augustFirst.longitude = 8.55;
				augustFirst.timestamp = 1501603200000L;
				augustFirst.zoom = 9;
				augustFirst.name = "1. August 2017";
				augustFirst.imageType = "TMP2m";
				favorites[0] = augustFirst;

			}
		// Stored so later launches read the defaults as an ordinary saved list.
		String favoritesJson = new Gson().toJson( favorites );
			Log.v(tag, favoritesJson);
			settings.edit().putString("com.ralsaria.pflotshstorm.favorites", favoritesJson).apply();

		} else {
			// Parsed back as a Favorite array from the same JSON written on add and delete.
			favorites = new Gson().fromJson( favoritesString, Favorite[].class );
		}
		listView = findViewById(R.id.favoritesList);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return favorites.length;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.favorite_item, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.icon = convertView.findViewById(R.id.icon);
					viewHolder.deleteButton = convertView.findViewById(R.id.deleteButton);
					viewHolder.nameView = convertView.findViewById(R.id.favoriteName);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				// The icon is hidden on every row, and the delete listener is rebound each time so
				// a recycled row deletes its current position.
				viewHolder.icon.setVisibility(View.GONE);
				viewHolder.deleteButton.setImageResource(R.drawable.delete);
				viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.v(tag,"Clicked!");
						removeFavorite(favorites, position);
					}
				});
				viewHolder.nameView.setText(favorites[position].name);
				return convertView;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String favoriteJson = new Gson().toJson(favorites[position], Favorite.class);
				Intent data = new Intent();
				data.putExtra("favorite", favoriteJson);
				setResult(RESULT_OK, data );
				finish();
				overridePendingTransition(0,0);
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Finishes without setting a result, so the caller receives the default canceled result.
		finish();
		return true;
	}
}
