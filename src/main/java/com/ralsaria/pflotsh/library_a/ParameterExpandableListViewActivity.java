/*
 * Shows the layer menu as an expandable list grouped by each type's group key, and hands the
 * tapped entry back to the caller. onCreate reads the array from Utils.getMenu as pairs of title
 * key and type. It builds group and child maps for a SimpleExpandableListAdapter, ticks the entry
 * matching the selected-type extra and expands its group. A child tap returns RESULT_OK with the
 * entry's key as "description" and its type as "type", then finishes.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParameterExpandableListViewActivity extends BaseActivity {
	public static final String PARAMETER_TYPES_EXTRA = "com.ralsaria.pflotsh.parameterTypes";
	public static final String SELECTED_TYPE_EXTRA = "com.ralsaria.pflotsh.selectedType";
	private static final String NAME = "name";

	/**
	 * Looks a key up as a string resource, falling back to the key itself.
	 */
	private String localized(String key) {
		// getIdentifier returns 0 when no string resource has that name.
		int id = getResources().getIdentifier(key, "string", getPackageName());
		return id == 0 ? key : getString(id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_layer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Leaving without tapping a row keeps the result cancelled.
		setResult(RESULT_CANCELED);
		String selected = getIntent().getStringExtra(SELECTED_TYPE_EXTRA);
		String[] menu = Utils.getMenu(getIntent().getStringExtra(PARAMETER_TYPES_EXTRA));
		// Groups in order of first appearance; each child row keeps its title key and type.
		final List<String> groupKeys = new ArrayList<>();
		final List<Map<String, String>> groups = new ArrayList<>();
		final List<List<Map<String, String>>> children = new ArrayList<>();
		int selectedGroup = -1;
		// menu[i] is the title key and menu[i + 1] the type; a trailing unpaired element is
		// skipped, so five elements give two rows.
		for (int i = 0; i + 1 < menu.length; i += 2) {
			String groupKey = Utils.getGroupKey(menu[i + 1]);
			int g = groupKeys.indexOf(groupKey);
			if (g < 0) {
				g = groupKeys.size();
				groupKeys.add(groupKey);
				Map<String, String> group = new HashMap<>();
				group.put(NAME, localized(groupKey));
				groups.add(group);
				children.add(new ArrayList<Map<String, String>>());
			}
			boolean isSelected = menu[i + 1].equals(selected);
			// If the selected type appears more than once, the last match decides which group is
			// expanded.
			if (isSelected) selectedGroup = g;
			Map<String, String> child = new HashMap<>();
			child.put(NAME, (isSelected ? "✓ " : "") + localized(menu[i]));
			child.put("key", menu[i]);
			child.put("type", menu[i + 1]);
			children.get(g).add(child);
		}
		ExpandableListView listView = new ExpandableListView(this);
		listView.setAdapter(new SimpleExpandableListAdapter(this,
				groups, android.R.layout.simple_expandable_list_item_1, new String[]{NAME}, new int[]{android.R.id.text1},
				children, android.R.layout.simple_list_item_1, new String[]{NAME}, new int[]{android.R.id.text1}));
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The adapter was built from these same lists in the same order, so its positions
				// index them directly.
				Map<String, String> child = children.get(groupPosition).get(childPosition);
				setResult(RESULT_OK, new Intent().putExtra("description", child.get("key")).putExtra("type", child.get("type")));
				finish();
				return true;
			}
		});
		setContentView(listView);
		if (selectedGroup >= 0) listView.expandGroup(selectedGroup);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
