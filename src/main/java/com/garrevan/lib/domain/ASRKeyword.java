/*
 * Holds, for one dvid and its dvtype, the words a spoken sentence may match and their pinyin
 * spellings, plus a value with a separate hasValue flag.
 */
package com.garrevan.lib.domain;

import java.util.List;

/**
 * Speech keywords of one device value, with their pinyin.
 */
public class ASRKeyword {
	private int dvid;
	private int dvtype;
	private String value;
	private boolean hasValue;
	/**
	 * keywords and PYKeywords are two independent lists. Nothing here ties their lengths or their
	 * order together, and both stay null until their setters run.
	 */
	private List<String> keywords;
	private List<String> PYKeywords;

	public int getDvid() {
		return dvid;
	}

	public void setDvid(int dvid) {
		this.dvid = dvid;
	}

	public int getDvtype() {
		return dvtype;
	}

	public void setDvtype(int dvtype) {
		this.dvtype = dvtype;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isHasValue() {
		return hasValue;
	}

	public void setHasValue(boolean hasValue) {
		this.hasValue = hasValue;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public List<String> getPYKeywords() {
		return PYKeywords;
	}

	public void setPYKeywords(List<String> PYKeywords) {
		this.PYKeywords = PYKeywords;
	}
}
