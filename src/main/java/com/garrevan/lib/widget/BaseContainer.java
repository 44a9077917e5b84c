package com.garrevan.lib.widget;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.view.BaseActivity;

/**
 * Base of the pages built from a device's XmlContainer.
 */
public abstract class BaseContainer extends BaseActivity {
	protected Device device;
}
