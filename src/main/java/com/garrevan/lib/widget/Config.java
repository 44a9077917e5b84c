package com.garrevan.lib.widget;

/**
 * Settings of a device model read from its package (config.json, see ConfigManager): the logo, a
 * file of images/, and the help page, a file of help/.
 */
public class Config {
	private String logo;
	private String help;

	public String getLogo() {
		return logo;
	}

	public String getHelp() {
		return help;
	}
}
