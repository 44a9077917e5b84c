package com.garrevan.lib.core;

import org.json.JSONObject;

/**
 * Something that supplies JSON data to the actions of a device page.
 */
public interface DataSource {
	JSONObject getData();

	void removeData();
}
