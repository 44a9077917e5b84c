/*
 * Builds the air conditioner's page from the app's assets inside a real MainActivity, then checks
 * the widgets the XML produces and the expression engine in ParserUtil. buildPage runs before each
 * test, so each starts from a freshly loaded XmlContainer. The helpers read a view's background
 * colour and evaluate a condition string against the page. Values are pushed in through dvids and
 * Global variables, and the views or calculated strings are read back.
 */
package com.garrevan.lib.util;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.garrevan.lib.action.Condition;
import com.garrevan.lib.service.ViewManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.widget.CircleBarView;
import com.garrevan.lib.widget.TabsView;
import com.ixtero.view.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class XmlEngineTest {
	private XmlContainer page;

	/** The air conditioner's page from the app's assets (its virtual model), on Home as the app shows it. */
	@Before
	public void buildPage() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// ViewManager is given the activity before the page is loaded and shown.
		ViewManager.init(home);
		page = XmlParserUtil.loadVirtualMain("_virtual_GLZ_026_A01");
		page.getRootView().show();
	}

	private int background(String view) {
		// Throws ClassCastException if the view's background is not a plain ColorDrawable.
		return ((ColorDrawable) page.getView(view).getView().getBackground()).getColor();
	}

	private boolean meet(String condition) {
		Condition c = new Condition();
		c.setCondition(condition);
		return ParserUtil.meetCondition(page, c);
	}

	/** I1, I2: elements become their widgets, sizes scale from the design, a dvid's if/elseIf/else picks one branch and a group passes its colour on. */
	@Test
	public void packageXmlBuildsPageAndConditionsChangeIt() {
		assertTrue(page.getView("setTemp") instanceof CircleBarView);
		assertTrue(page.getView("modeTabs") instanceof TabsView);
		// The menu view has no grandparent, so it is not attached into the page's view tree.
		assertNull(page.getView("menuDrop").getView().getParent().getParent());
		// Expected width: the design value for "160" scaled by 1 plus the page's expansion ratio,
		// then rounded to an int.
		assertEquals(Math.round(page.getValue("160") * (1 + page.getExpendScacle())), page.getView("up").getView().getLayoutParams().width);

		// Value 2 on dvid 5 highlights wind2 and leaves wind1 grey; value 3 then moves the
		// highlight to wind3 and greys wind2 again.
		page.getDvid("5").updateValue("2");
		assertEquals(0xFF1E88E5, background("wind2"));
		assertEquals(0xFF9E9E9E, background("wind1"));
		page.getDvid("5").updateValue("3");
		assertEquals(0xFF1E88E5, background("wind3"));
		assertEquals(0xFF9E9E9E, background("wind2"));
		page.getDvid("2").updateValue("30");
		assertEquals("30", ((TextView) page.getView("setTempText").getView()).getText().toString());
	}

	/** The expression rules the XML rests on: arithmetic with decimals and rounding, texts, variables and conditions. */
	@Test
	public void expressionsAndConditions() throws Exception {
		page.getDvid("2").setValue("26");
		// #2 reads dvid 2 (26). The last two arguments are decimal places and rounding mode: 26/3
		// = 8.666… gives 8.66 with down and 8.67 with round.
		assertEquals("27", ParserUtil.calcExpress(page, "#2+1", 0, "down"));
		assertEquals("8.66", ParserUtil.calcExpress(page, "#2/3", 2, "down"));
		assertEquals("8.67", ParserUtil.calcExpress(page, "#2/3", 2, "round"));
		assertEquals("-5", ParserUtil.calcExpress(page, "1-(2+4)", 0, null));
		// Text next to a variable stays as written; @room is replaced by its text and #2 by 26.
		assertEquals("26℃", ParserUtil.calcExpress(page, "#2℃", 0, null));
		assertEquals("室温 26", ParserUtil.calcExpress(page, "@room #2", 0, null));
		// $did is replaced by the page's device id.
		assertEquals("/v1.0/devices/GLZ_026_A01/history", ParserUtil.calcExpress(page, "/v1.0/devices/$did/history", 0, null));
		// An unknown variable makes the whole expression null, while explainVariable on its own
		// returns the name unchanged.
		assertNull(ParserUtil.calcExpress(page, "#none+1", 0, null));
		assertEquals("#none", ParserUtil.explainVariable(page, "#none"));

		// A Global variable, read in conditions as $mode.
		Global.instance().addVar("mode", "2");
		assertTrue(meet("$mode==2 && #2>=26"));
		assertFalse(meet("#2<26 || $mode!=2"));
		assertTrue(meet("!(#2>30) && 'on'=='on'"));
		assertFalse(meet("#none==1"));
		// A name in square brackets is filled from the JSON field of that name; [x] has no field
		// and stays as written.
		assertEquals("1==1 [x]", ParserUtil.replaceJsonField(new JSONObject("{\"value\":1}"), "[value]==1 [x]"));
	}
}
