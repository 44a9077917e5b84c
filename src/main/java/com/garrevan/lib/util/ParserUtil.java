package com.garrevan.lib.util;

import android.text.TextUtils;

import com.garrevan.lib.action.BaseAction;
import com.garrevan.lib.action.Condition;
import com.garrevan.lib.action.DvidInfo;
import com.garrevan.lib.core.DataSource;
import com.garrevan.lib.service.I18nManager;
import com.garrevan.lib.service.ViewManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.widget.BaseView;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the expressions, variables and conditions written in the device page XML.
 * <p>
 * Variables (letters, digits and '_' after the sign):
 * <ul>
 * <li>#6: the value of dvid 6 of the container; #name: the value of the view or action of that
 * name (a seek bar's dragged value, a tab's or list's chosen index, a timer's count, a request's
 * result "1");</li>
 * <li>$name: a page variable set by &lt;var name="..." value="..."/&gt;; $did: the device's id;</li>
 * <li>@key: a text of the model package's resources/&lt;locale&gt;.properties;</li>
 * <li>[field]: a field of the data source's current record (list row, HTTP reply), replaced by
 * replaceJsonField before the rest.</li>
 * </ul>
 * Expressions: numbers, 'text' literals, bare words, ( ), unary - and !, * / %, + -,
 * == != &gt; &lt; &gt;= &lt;=, &amp;&amp; ||. Text that is no expression (e.g. "#2℃") only has its
 * variables replaced.
 */
public class ParserUtil {

	private static final Pattern VAR = Pattern.compile("([#$@])([A-Za-z0-9_]+)");
	private static final List<String> OPS = Arrays.asList("==", "!=", ">=", "<=", "&&", "||");

	/** A variable without a value. */
	private static class MissingException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The value of an expression, with digit decimals cut by round ("down", "up", or half up for
	 * any other); a null round keeps the value as it is. Null when a variable has no value.
	 */
	public static String calcExpress(XmlContainer container, String express, int digit, String round) {
		if (express == null) {
			return null;
		}
		try {
			Object result = new Expr(container, express).parseAll();
			if (result instanceof Double || round != null && number(result) != null) {
				BigDecimal d = BigDecimal.valueOf(number(result));
				if (round == null) {
					return d.setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
				}
				RoundingMode mode = "down".equals(round) ? RoundingMode.DOWN : "up".equals(round) ? RoundingMode.UP
						: RoundingMode.HALF_UP;
				return d.setScale(digit, mode).toPlainString();
			}
			return (String) result;
		} catch (MissingException e) {
			return null;
		} catch (RuntimeException e) {
			// not an expression: text with variables
			return explain(container, express, true);
		}
	}

	/** The text with its variables replaced; variables without a value stay as written. */
	public static String explainVariable(XmlContainer container, String text) {
		return explain(container, text, false);
	}

	/** explainVariable against the page of the device deviceId ("_main_" ids give its main page). */
	public static String explainVariableOfDevice(String deviceId, String text) {
		return explainVariable(ViewManager.getXmlContainer(deviceId), text);
	}

	public static boolean meetCondition(XmlContainer container, Condition condition) {
		return meetCondition(container, condition, new Object[0]);
	}

	/**
	 * True for a condition without text; value[0] may name the data source whose current record
	 * fills the [field]s. A variable without a value fails the condition.
	 */
	public static boolean meetCondition(XmlContainer container, Condition condition, Object... value) {
		if (condition == null) {
			return false;
		}
		String text = condition.getCondition();
		if (TextUtils.isEmpty(text)) {
			return true;
		}
		if (value != null && value.length > 0 && value[0] instanceof String && container != null) {
			try {
				DataSource source = container.getDataSource((String) value[0]);
				if (source != null) {
					text = replaceJsonField(source.getData(), text);
				}
			} catch (ClassCastException e) {
				Log.e("ParserUtil", value[0] + " is no data source");
			}
		}
		try {
			return truth(new Expr(container, text).parseAll());
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Replaces each [field] of the text with the field of json; fields json lacks stay. */
	public static String replaceJsonField(JSONObject json, String text) {
		if (json == null || text == null) {
			return text;
		}
		Matcher m = Pattern.compile("\\[([^\\[\\]]+)\\]").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String field = json.has(m.group(1)) ? json.optString(m.group(1)) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(field));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String explain(XmlContainer container, String text, boolean strict) {
		if (text == null) {
			return null;
		}
		Matcher m = VAR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = variable(container, m.group(1).charAt(0), m.group(2));
			if (v == null) {
				if (strict) {
					return null;
				}
				v = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String variable(XmlContainer container, char sign, String name) {
		if (sign == '$') {
			String var = Global.instance().getVar(name);
			return var == null && "did".equals(name) && container != null ? container.getRealDeviceId() : var;
		}
		if (container == null) {
			return null;
		}
		if (sign == '@') {
			return I18nManager.getString(container.getDeviceId(), "@" + name);
		}
		DvidInfo dvid = container.getDvid(name);
		if (dvid != null) {
			return dvid.getValue();
		}
		BaseView view = container.getView(name);
		if (view != null) {
			return view.getValue();
		}
		BaseAction action = container.getAction(name);
		return action != null ? action.getValue() : null;
	}

	private static boolean truth(Object o) {
		if (o instanceof Double) {
			return (Double) o != 0;
		}
		return o != null && !"".equals(o) && !"false".equals(o) && !"0".equals(o);
	}

	private static Double number(Object o) {
		if (o instanceof Double) {
			return (Double) o;
		}
		try {
			return Double.valueOf(((String) o).trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Recursive descent over the tokens; values are Double or String. */
	private static class Expr {
		private final XmlContainer container;
		private final List<String> tokens = new ArrayList<String>();
		private int pos;

		Expr(XmlContainer container, String text) {
			this.container = container;
			int i = 0;
			while (i < text.length()) {
				char c = text.charAt(i);
				int j = i + 1;
				if (Character.isWhitespace(c)) {
					i++;
					continue;
				} else if (c == '\'') {
					j = text.indexOf('\'', j) + 1;
					if (j == 0) {
						throw new IllegalArgumentException(text);
					}
				} else if (OPS.contains(text.substring(i, Math.min(i + 2, text.length())))) {
					j = i + 2;
				} else if ("#$@".indexOf(c) >= 0) {
					while (j < text.length() && isNameChar(text.charAt(j))) {
						j++;
					}
				} else if ("+-*/%()!<>".indexOf(c) < 0) {
					while (j < text.length() && !Character.isWhitespace(text.charAt(j))
							&& "+-*/%()!<>=&|'#$@".indexOf(text.charAt(j)) < 0) {
						j++;
					}
				}
				tokens.add(text.substring(i, j));
				i = j;
			}
		}

		Object parseAll() {
			Object v = or();
			if (pos != tokens.size()) {
				throw new IllegalArgumentException("unexpected " + tokens.get(pos));
			}
			return v;
		}

		private boolean take(String op) {
			if (pos < tokens.size() && tokens.get(pos).equals(op)) {
				pos++;
				return true;
			}
			return false;
		}

		private Object or() {
			Object v = and();
			while (take("||")) {
				Object r = and();
				v = truth(v) || truth(r) ? 1.0 : 0.0;
			}
			return v;
		}

		private Object and() {
			Object v = compare();
			while (take("&&")) {
				Object r = compare();
				v = truth(v) && truth(r) ? 1.0 : 0.0;
			}
			return v;
		}

		private Object compare() {
			Object v = sum();
			for (String op : new String[] { "==", "!=", ">=", "<=", ">", "<" }) {
				if (take(op)) {
					Object r = sum();
					Double a = number(v), b = number(r);
					int c = a != null && b != null ? a.compareTo(b) : String.valueOf(v).compareTo(String.valueOf(r));
					boolean res = op.equals("==") ? c == 0 : op.equals("!=") ? c != 0 : op.equals(">=") ? c >= 0
							: op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c < 0;
					return res ? 1.0 : 0.0;
				}
			}
			return v;
		}

		private Object sum() {
			Object v = product();
			while (pos < tokens.size()) {
				if (take("+")) {
					v = arith(v, product(), '+');
				} else if (take("-")) {
					v = arith(v, product(), '-');
				} else {
					break;
				}
			}
			return v;
		}

		private Object product() {
			Object v = unary();
			while (pos < tokens.size()) {
				String t = tokens.get(pos);
				if (t.equals("*") || t.equals("/") || t.equals("%")) {
					pos++;
					v = arith(v, unary(), t.charAt(0));
				} else {
					break;
				}
			}
			return v;
		}

		private Object unary() {
			if (take("-")) {
				return arith(0.0, unary(), '-');
			}
			if (take("!")) {
				return truth(unary()) ? 0.0 : 1.0;
			}
			return primary();
		}

		private Object primary() {
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("end");
			}
			String t = tokens.get(pos++);
			if (t.equals("(")) {
				Object v = or();
				if (!take(")")) {
					throw new IllegalArgumentException(")");
				}
				return v;
			}
			if (t.length() > 1 && t.startsWith("'")) {
				return t.substring(1, t.length() - 1);
			}
			Matcher m = VAR.matcher(t);
			if (m.matches()) {
				String v = variable(container, t.charAt(0), m.group(2));
				if (v == null) {
					throw new MissingException();
				}
				return v;
			}
			if ("+-*/%()!<>=&|".contains(t)) {
				throw new IllegalArgumentException(t);
			}
			Double d = t.matches("\\d+(\\.\\d+)?") ? Double.valueOf(t) : null;
			return d != null ? (Object) d : t;
		}

		private static boolean isNameChar(char c) {
			return c < 128 && (Character.isLetterOrDigit(c) || c == '_');
		}

		private static Object arith(Object x, Object y, char op) {
			Double a = number(x), b = number(y);
			if (a == null || b == null) {
				throw new IllegalArgumentException("not a number");
			}
			double r = op == '+' ? a + b : op == '-' ? a - b : op == '*' ? a * b : op == '/' ? a / b : a % b;
			if (Double.isNaN(r) || Double.isInfinite(r)) {
				throw new ArithmeticException(x + " " + op + " " + y);
			}
			return r;
		}
	}
}
