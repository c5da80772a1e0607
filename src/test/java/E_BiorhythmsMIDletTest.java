/*
 * Runs E_BiorhythmsMIDlet end to end in MicroEmulator's headless host. start launches it on a
 * device description and attach waits until its form is current. The helpers read the form by
 * position, fire commands by label, and work out the expected age from the date alone. The tests
 * cover the first start, edits on full and limited devices, Calc, pause and resume, and a date
 * saved on exit and read on the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless host, with a fresh in-memory record store each
 * start, and reads the form as the user sees it.
 */
public class E_BiorhythmsMIDletTest {

	private static final String DEFAULT_DEVICE = "org/microemu/device/default/device.xml";
	/**
	 * The limited device is the one on which an edited date waits for Calc before the results
	 * change.
	 */
	private static final String LIMITED_DEVICE = "org/microemu/device/default/limited.xml";

	/**
	 * attach sets both fields again, so after any restart they refer to the new instance.
	 */
	private MIDlet midlet;
	private Form form;

	private void start(String device) {
		Headless.main(new String[] { "-d", device, "--rms", "memory",
				"--appclassloader", "system", "E_BiorhythmsMIDlet" });
		// Headless.main returns once it has launched the MIDlet, and attach then takes the running
		// instance.
		attach();
	}

	/** Ends the MIDlet, so the next start does not save its date into that start's store. */
	@After
	public void end() {
		MIDletBridge.notifyDestroyed();
	}

	/** Display.setCurrent takes effect on the host's event thread, so this waits for it. */
	private void attach() {
		midlet = MIDletBridge.getCurrentMIDlet();
		form = (Form) Display.getDisplay(midlet).getCurrent();
		// Polls every 50 ms up to 100 times, about five seconds, before failing.
		for (int i = 0; form == null; i++) {
			assertTrue("no form shown", i < 100);
			sleep();
			form = (Form) Display.getDisplay(midlet).getCurrent();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			// Wrapping the interruption as unchecked spares callers a throws clause.
			throw new RuntimeException(e);
		}
	}

	private DateField field() {
		// Item 0 is the date field, item 1 the age, items 2 to 4 the cycles; reordering the form
		// breaks these helpers.
		return (DateField) form.get(0);
	}

	private String age() {
		return ((StringItem) form.get(1)).getText();
	}

	/** Label and text of the physical, emotional and intellectual items, a line each. */
	private String cycles() {
		StringBuffer sb = new StringBuffer();
		for (int i = 2; i <= 4; i++) {
			StringItem item = (StringItem) form.get(i);
			sb.append(item.getLabel()).append('|').append(item.getText()).append('\n');
		}
		return sb.toString();
	}

	private void press(String label) {
		DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// The first command on the current screen whose label matches is sent with the form as its
		// source.
		for (Enumeration e = access.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
			Command c = ((CommandUI) e.nextElement()).getCommand();
			if (c.getLabel().equals(label)) {
				access.commandAction(c, form);
				return;
			}
		}
		fail("no command " + label);
	}

	private static Date daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -days);
		return c.getTime();
	}

	private static Date date(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		// Calendar months count from 0, and the time of day stays as it is now.
		c.set(y, m - 1, d);
		return c.getTime();
	}

	private static String ymd(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	private static long daysSince(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Date.UTC on the calendar fields at midnight drops the time of day and daylight saving
		// shifts, so yesterday to today gives 86400000 / 86400000 = 1.
		long from = Date.UTC(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
		c.setTime(new Date());
		long to = Date.UTC(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
		return (to - from) / 86400000L;
	}

	private static String ageText(Date birth) {
		// Same rule as the MIDlet: 13365 / 365.25 = 36.59 gives age 36.
		return "Your Age Is " + (long) Math.floor(daysSince(birth) / 365.25);
	}

	/** 13365 days: physical day 2, emotional day 9, intellectual day 0. */
	private static final String RESULTS_13365 = "Physical is Good |Endurance & Strength \n"
			+ "Emotional is Good |Pleasant & Creative\n"
			+ "Intellectual is Good |Creativeity \n";

	@Test
	public void startShowsDefaultDateTodayAndResults() {
		start(DEFAULT_DEVICE);
		// With an empty record store the field starts on 1970-10-23.
		assertEquals("1970-10-23", ymd(field().getDate()));
		StringItem summary = (StringItem) form.get(1);
		// The summary label shows today's date as day, short English month and two-digit year.
		assertEquals(new SimpleDateFormat("d-MMM-yy", Locale.ENGLISH).format(new Date()), summary.getLabel());
		assertEquals(ageText(date(1970, 10, 23)), age());
		// A new Biorhythm with no date set gives the expected cycle lines, so the form's first
		// results must match the model's defaults.
		Biorhythm model = new Biorhythm();
		assertEquals(model.getPhysicalText() + "|" + model.getPhysicalHint() + "\n"
				+ model.getEmotionalText() + "|" + model.getEmotionalHint() + "\n"
				+ model.getIntellectualText() + "|" + model.getIntellectualHint() + "\n", cycles());
	}

	@Test
	public void editedDateUpdatesAtOnceExceptOnLimitedPlatforms() {
		Date birth = daysAgo(13365);
		start(DEFAULT_DEVICE);
		field().setDate(birth);
		((ItemStateListener) midlet).itemStateChanged(field());
		assertEquals(ageText(birth), age());
		assertEquals(RESULTS_13365, cycles());

		start(LIMITED_DEVICE);
		String before = age() + cycles();
		field().setDate(birth);
		((ItemStateListener) midlet).itemStateChanged(field());
		// On the limited device the same notification leaves age and cycles unchanged until Calc
		// is pressed.
		assertEquals(before, age() + cycles());
		press("Calc");
		assertEquals(ageText(birth), age());
		assertEquals(RESULTS_13365, cycles());
	}

	@Test
	public void calcRecomputesFromTheFieldAndKeepsEarlyYears() {
		start(DEFAULT_DEVICE);
		Date birth = date(1965, 10, 24);
		field().setDate(birth);
		press("Calc");
		// A second Calc checks that recomputing from the field does not shift the date or lose the
		// year 1965.
		press("Calc");
		assertEquals("1965-10-24", ymd(field().getDate()));
		assertEquals(ageText(birth), age());
	}

	@Test
	public void resumeKeepsTheEditedDate() throws Exception {
		start(DEFAULT_DEVICE);
		Date birth = daysAgo(13365);
		field().setDate(birth);
		// Pausing and starting again stands for a resume, after which the field and results must
		// be unchanged.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertEquals(ymd(birth), ymd(field().getDate()));
		assertEquals(RESULTS_13365, cycles());
	}

	@Test
	public void exitSavesTheDateForTheNextStart() {
		start(DEFAULT_DEVICE);
		Date birth = daysAgo(13365);
		field().setDate(birth);
		press("Exit");
		// After Exit the host no longer has this instance as its current MIDlet.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
		assertEquals(ymd(birth), ymd(field().getDate()));
		assertEquals(ageText(birth), age());
		assertEquals(RESULTS_13365, cycles());
	}
}
