package com.garrevan.lib.util;

import com.garrevan.lib.action.BaseAction;
import com.garrevan.lib.action.Condition;
import com.garrevan.lib.action.DvidInfo;
import com.garrevan.lib.action.Listener;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.XmlContainer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the device page XML files into XmlContainers.
 * <p>
 * Files (UTF-8): main.xml (the device page, container id "_main_" + did) and preview.xml (the
 * Home card, container id did) in SOFT_PATH/&lt;F_P_M&gt;/; a virtual device "_virtual_F_P_M" reads
 * assets/&lt;F_P_M&gt;/main.xml and preview.xml. Texts "@key" come from the package's
 * resources/&lt;locale&gt;.properties, images from images/ (see ParserUtil for expressions).
 * <pre>
 * &lt;root designWidth="720" designHeight="1234" h=".."&gt;  the root LinearView (vertical); in a
 *                                                     preview its h is the card's height
 *   &lt;relation&gt;                                       the device's values
 *     &lt;dvid id="2" value="0" level="0" condition=".."&gt;  value: until the status comes;
 *       actions, &lt;if condition=".."&gt; &lt;elseIf ..&gt; &lt;else&gt;  level 3..7: an alarm, only its
 *     &lt;/dvid&gt;                                           &lt;alarm&gt; actions run
 *   &lt;/relation&gt;
 *   &lt;listener type="init|close"&gt;..&lt;/listener&gt;      the page opened / closed
 *   containers, walked for their child elements: linear (direction v|h), block, frame (children
 *   placed by x/y), list (a row per record; its children are the row's views, &lt;logic&gt; fills
 *   them), chart (&lt;callback&gt; after its data came), tabs (a page per &lt;tab&gt;);
 *   popups, kept by name and not attached: dialog, commonDialog, drop (&lt;item type=..&gt;
 *   entries: define help history shareFriend shareDevice updateName deleteDevice updateWifi
 *   deviceUsers upgrade about), page (shown by PageView);
 *   any other element x is the widget com.garrevan.lib.widget.XView: text, button, number, view,
 *   image, seekbar, circleBar, colorLight, dateText, timeText, web, item
 * &lt;/root&gt;
 * </pre>
 * Attributes set the fields of the same name (of the widget class, then BaseView): name, x, y,
 * w, h, size (design pixels, scaled to the screen), text, value, color, bkImg ("#rrggbb", an image,
 * or "normal,pressed"), img, visiable (true|false|gone), enable, min, max, step, style (bold),
 * gravity, group (the views of a group take a colour or background in turn), flag ("name": shows
 * the device's name; "back": stays usable while the page is locked); list: url (from
 * HTTP_SERVER) or type (COMMON_DATA records), itemHeight, divider; chart: type bar|line, url,
 * method, keys, keyTypes, values or xValues/yValues, series, seriesColor ...
 * <p>
 * &lt;listener type=".." bind="a data source's name" condition=".."&gt; holds actions and
 * if/elseIf/else: click, longClick (any view); up, move, change (seekbar; number: change); slide
 * (tabs); itemClick, itemLongClick (list); click, cancel, back (commonDialog); click (drop item
 * of type define).
 * <p>
 * Actions: an element x is com.garrevan.lib.action.XAction, its attributes set its fields and its
 * text is its value: send (cmd dvid wait decimal round), change (target value text enable
 * visiable color size img bkImg bkRGB min max step x y tmp ...; a target that is a dvid gets the
 * value locally), chartChange, tabChange (position), textCompoundChange (leftImg ...), timer (var
 * step end interval), lock (enable mask exclude startY endY), frameAnim (target animImgArray
 * duration loop), back, httpRequest (url method params values), databaseOper (method
 * add|delete|update|query, id, params, values), var (name value: sets $name), alarm (text). An
 * action's child elements &lt;condition&gt;, &lt;endCondition&gt;, &lt;callback&gt; go to its setCondition,
 * setEndCondition, setCallbackCondition. A change with visiable="true" opens a dialog,
 * commonDialog or page; a change of a drop's value opens the drop under the view of that name.
 */
public class XmlParserUtil {
	private static final String TAG = XmlParserUtil.class.getSimpleName();

	public static void loadMain(Device device) {
		if (device.getMainRoot() == null) {
			device.setMainRoot(parse(device.getFolderName(), "main.xml"));
		}
		if (device.getMainRoot() != null) {
			device.setMainContainer(new XmlContainer("_main_" + device.getId(), device.getMainRoot(), true));
		}
	}

	public static void loadPreview(Device device) {
		if (device.getPreviewRoot() == null) {
			device.setPreviewRoot(parse(device.getFolderName(), "preview.xml"));
		}
		if (device.getPreviewRoot() != null) {
			device.setPreviewContainer(new XmlContainer(device.getId(), device.getPreviewRoot(), false));
		}
	}

	public static XmlContainer loadVirtualMain(String deviceId) {
		return loadVirtual(deviceId, "main.xml", true);
	}

	public static XmlContainer loadVirtualPreview(String deviceId) {
		return loadVirtual(deviceId, "preview.xml", false);
	}

	private static XmlContainer loadVirtual(String deviceId, String file, boolean isMain) {
		Node root = parse(deviceId.substring("_virtual_".length()), file, true);
		return root == null ? null : new XmlContainer(deviceId, root, isMain);
	}

	private static Node parse(String folder, String file) {
		return parse(folder, file, false);
	}

	/** The root element of a package's XML file, null when it is missing or broken. */
	private static Node parse(String folder, String file, boolean asset) {
		InputStream in = null;
		try {
			if (asset) {
				in = Global.instance().getContext().getAssets().open(folder + "/" + file);
			} else {
				in = new FileInputStream(new File(Constant.SOFT_PATH + File.separator + folder, file));
			}
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			Log.e(TAG, "读取界面文件失败: " + folder + "/" + file + " " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}

	/** packageName.NodeNameSuffix ("circleBar" gives CircleBarView), null when there is none. */
	public static Class<?> loadClassByName(String packageName, String nodeName, String suffix) {
		try {
			return Class.forName(packageName + "." + Character.toUpperCase(nodeName.charAt(0)) + nodeName.substring(1) + suffix);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The node as a condition: its name is the type, its "condition" attribute the test, its
	 * action children the actions and its if/elseIf/else children the sub-conditions. Every action
	 * made is added to actions.
	 */
	public static Condition readConditions(Node node, List<BaseAction> actions) {
		Condition condition = new Condition();
		condition.setType(node.getNodeName());
		condition.setCondition(attribute(node, "condition"));
		List<BaseAction> own = new ArrayList<BaseAction>();
		List<Condition> subs = new ArrayList<Condition>();
		for (Node child : elements(node)) {
			String name = child.getNodeName();
			if (name.equals("if") || name.equals("elseIf") || name.equals("else")) {
				subs.add(readConditions(child, actions));
			} else {
				BaseAction action = readAction(child, actions);
				if (action != null) {
					own.add(action);
				}
			}
		}
		condition.setActions(own);
		condition.setConditions(subs);
		return condition;
	}

	private static BaseAction readAction(Node node, List<BaseAction> actions) {
		Class<?> clazz = loadClassByName("com.garrevan.lib.action", node.getNodeName(), "Action");
		if (clazz == null || !BaseAction.class.isAssignableFrom(clazz)) {
			Log.e(TAG, "未知的动作: " + node.getNodeName());
			return null;
		}
		BaseAction action;
		try {
			action = (BaseAction) clazz.newInstance();
		} catch (Exception e) {
			Log.e(TAG, node.getNodeName() + ": " + e);
			return null;
		}
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			action.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		String text = node.getTextContent().trim();
		if (attribute(node, "value") == null && text.length() > 0 && elements(node).isEmpty()) {
			action.setAttribute("value", text);
		}
		for (Node child : elements(node)) {
			setCondition(action, child.getNodeName(), readConditions(child, actions));
		}
		actions.add(action);
		return action;
	}

	/** Hands a condition child of an action to its setX or setXCondition. */
	private static void setCondition(BaseAction action, String name, Condition condition) {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String method : new String[] { setter, setter + "Condition" }) {
			try {
				Method m = action.getClass().getMethod(method, Condition.class);
				m.invoke(action, condition);
				return;
			} catch (Exception e) {
				// try the next name
			}
		}
		Log.e(TAG, action.getClass().getSimpleName() + " has no " + name);
	}

	public static Listener readListener(Node node, List<BaseAction> actions) {
		Listener listener = new Listener();
		listener.setType(attribute(node, "type"));
		listener.setBind(attribute(node, "bind"));
		listener.setCondition(readConditions(node, actions));
		return listener;
	}

	/** The &lt;listener&gt; children of node. */
	public static List<Listener> readListeners(Node node, List<BaseAction> actions) {
		List<Listener> listeners = new ArrayList<Listener>();
		for (Node child : elements(node)) {
			if (child.getNodeName().equals("listener")) {
				listeners.add(readListener(child, actions));
			}
		}
		return listeners;
	}

	/** The &lt;dvid&gt; children of a relation, by id. */
	public static Map<String, DvidInfo> readRelation(Node node, XmlContainer container, List<BaseAction> actions) {
		Map<String, DvidInfo> dvids = new HashMap<String, DvidInfo>();
		for (Node child : elements(node)) {
			DvidInfo dvid = new DvidInfo();
			NamedNodeMap attrs = child.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				if (!attrs.item(i).getNodeName().equals("condition")) {
					dvid.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
				}
			}
			dvid.setXmlContainer(container);
			dvid.setCondition(readConditions(child, actions));
			dvids.put(dvid.getDvid(), dvid);
		}
		return dvids;
	}

	private static String attribute(Node node, String name) {
		Node attr = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
		return attr == null ? null : attr.getNodeValue();
	}

	private static List<Node> elements(Node node) {
		List<Node> list = new ArrayList<Node>();
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add(nl.item(i));
			}
		}
		return list;
	}
}
