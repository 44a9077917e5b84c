package com.garrevan.lib.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A spoken command for one device: the device and the operations (dvid and value) to send.
 */
public class SpeechCommand {
	private Device device;
	private String deviceTypeName;
	private String currentCommandContent;
	private List<Operation> operations = new ArrayList<Operation>();

	/** A new, empty operation of this command; the caller fills it and adds it to getOperations(). */
	public Operation createOperation() {
		return new Operation();
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}

	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	public String getCurrentCommandContent() {
		return currentCommandContent;
	}

	public void setCurrentCommandContent(String currentCommandContent) {
		this.currentCommandContent = currentCommandContent;
	}

	public List<Operation> getOperations() {
		return operations;
	}

	/**
	 * One value to set on one dvid, with the keywords that matched it.
	 */
	public class Operation {
		private int order;
		private int dvid;
		private int dvtype;
		private String value;
		private String dvidMatchedKeyword;
		private String valueMatchedKeyword;

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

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

		public String getDvidMatchedKeyword() {
			return dvidMatchedKeyword;
		}

		public void setDvidMatchedKeyword(String dvidMatchedKeyword) {
			this.dvidMatchedKeyword = dvidMatchedKeyword;
		}

		public String getValueMatchedKeyword() {
			return valueMatchedKeyword;
		}

		public void setValueMatchedKeyword(String valueMatchedKeyword) {
			this.valueMatchedKeyword = valueMatchedKeyword;
		}
	}
}
