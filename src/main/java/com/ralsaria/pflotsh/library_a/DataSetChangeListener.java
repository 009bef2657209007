/*
 * Callback taking layer info as a raw list plus the layer count.
 */
package com.ralsaria.pflotsh.library_a;

import java.util.ArrayList;

public interface DataSetChangeListener {
	void notifyDataSetChanged(ArrayList layerInfo, int numberOfLayers);
}
