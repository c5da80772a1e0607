/*
 * Shows one form that holds a birth date field and text items filled from a Biorhythm model for
 * the model's current day. applyBirthDate copies the field's date into the model and updateDisplay
 * writes the model back into the field and items. This happens on the Calc command, and also on
 * every item change unless the platform matches an entry in the prefix list. The birth date is
 * kept in record 1 of the "last" record store: startApp loads it before the first display, and
 * pauseApp and destroyApp save it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class E_BiorhythmsMIDlet extends MIDlet implements ItemStateListener,
		CommandListener {

	// platforms listed here get no live update when an item changes
	private boolean fullFeatured = true;
	/**
	 * Each entry is matched as a prefix of the microedition.platform property.
	 */
	private final String limitedPlatforms[] = { "M45", "S55", "SL55", "M55",
			"MC60", "SIE" };

	private Biorhythm model;
	private Display display;
	private static final int FORM0 = 0;
	private static final int FORMCNT = 1;
	private Form forms[];
	private Command exitCommand;
	private Command calcCommand;
	// form 0
	private DateField birthDateField;
	private StringItem summaryItem;
	private StringItem physicalItem;
	private StringItem emotionalItem;
	private StringItem intellectualItem;
	private StringItem extraItem;
	private StringItem contactItem;

	public E_BiorhythmsMIDlet() {
		String pv = System.getProperty("microedition.platform");
		if (pv != null)
			for (int i = 0; i < limitedPlatforms.length; i++) {
				// Compares the first min(entry length, property length) characters. For example,
				// "SL55 v1" gives "SL55" and matches, while a property of "SI" gives "SI", which
				// does not equal "SIE".
				if (pv
						.substring(
								0,
								Math.min(limitedPlatforms[i].length(), pv
										.length()))
						.compareTo(limitedPlatforms[i]) == 0) {
					fullFeatured = false;
					break;
				}
			}

		model = new Biorhythm();
		display = Display.getDisplay(this);

		exitCommand = new Command("Exit", Command.EXIT, 2);
		calcCommand = new Command("Calc", Command.SCREEN, 1);

		forms = new Form[FORMCNT];
		forms[FORM0] = new Form("E Biorhythms");
		{
			birthDateField = new DateField(null, DateField.DATE);
			forms[FORM0].append(birthDateField);
			summaryItem = new StringItem("- ", "");
			forms[FORM0].append(summaryItem);
			physicalItem = new StringItem(" ", "");
			forms[FORM0].append(physicalItem);
			emotionalItem = new StringItem(" ", "");
			forms[FORM0].append(emotionalItem);
			intellectualItem = new StringItem(" ", "");
			forms[FORM0].append(intellectualItem);
			extraItem = new StringItem(" ", "");
			forms[FORM0].append(extraItem);
			contactItem = new StringItem("contact@mail.example ", "");
			forms[FORM0].append(contactItem);
		}

		for (int j = 0; j < FORMCNT; j++) {
			forms[j].addCommand(calcCommand);
			forms[j].addCommand(exitCommand);
			forms[j].setCommandListener(this);
			forms[j].setItemStateListener(this);
		}
	}

	private void updateDisplay() {
		// The field is rewritten from the model, so after applyBirthDate it shows the date the
		// model actually holds.
		birthDateField.setDate(Biorhythm.numToDate(model.getBirthDate(), true,
				false));
		summaryItem.setLabel(Biorhythm.formatPattern(Biorhythm.DATE_PATTERN_A, model
				.getToday()));
		summaryItem.setText(model.getAgeText());
		physicalItem.setLabel(model.getPhysicalText());
		physicalItem.setText(model.getPhysicalHint());
		emotionalItem.setLabel(model.getEmotionalText());
		emotionalItem.setText(model.getEmotionalHint());
		intellectualItem.setLabel(model.getIntellectualText());
		intellectualItem.setText(model.getIntellectualHint());
	}

	private void applyBirthDate() {
		// Uses the same two flags as numToDate in updateDisplay, so the two conversions stay
		// paired.
		model.setBirthDate(Biorhythm.dateToNum(birthDateField.getDate(), true,
				false));
	}

	// ********** implementation of MIDlet interface **********

	public void startApp() {
		// Loading runs first so the field shows the saved date. If nothing was saved, the model
		// keeps the value it was constructed with.
		loadState();
		updateDisplay();
		display.setCurrent(forms[FORM0]);
	}

	public void pauseApp() {
		// startApp loads the saved state again on resume, so the date is saved here.
		applyBirthDate();
		saveState();
	}

	public void destroyApp(boolean unconditional) {
		applyBirthDate();
		saveState();
	}

	// ********** implementation of CommandListener interface **********

	public void commandAction(Command command, Displayable screen) {
		if (command == calcCommand) {
			applyBirthDate();
			updateDisplay();
		} else if (command == exitCommand) {
			// Saving is done here because the platform does not call destroyApp after
			// notifyDestroyed.
			destroyApp(false);
			notifyDestroyed();
		}
	}

	// ********** implementation of ItemStateListener interface
	// **********

	public void itemStateChanged(Item item) {
		// On limited platforms the items are refreshed only by the Calc command.
		if (fullFeatured) {
			applyBirthDate();
			updateDisplay();
		}
	}

	// ********** loading/saving the state **********

	private void loadState() {
		DataInputStream dis;
		RecordStore rs = null;
		try {
			// With create set to false, a missing store throws a RecordStoreException, which is
			// caught, so on the first run nothing is loaded.
			rs = RecordStore.openRecordStore("last", false);
			byte[] tmp = rs.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(tmp);
			dis = new DataInputStream(bais);
			dis.readUTF();// format version
			// read key/value pairs until the end of the record
			for (;;) {
				String primKey = dis.readUTF();
				String objVal = dis.readUTF();
				if (primKey.equals("p1A1"))
					model.setBirthDate(Biorhythm.parseDecimal(objVal));
			}
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	private void saveState() {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// loadState reads this tag and discards it.
			dos.writeUTF("2.4.4");// format

			dos.writeUTF("p1A1");
			dos.writeUTF(Biorhythm.formatNumber(model.getBirthDate()));

			dos.close();
			byte[] data = baos.toByteArray();
			rs = RecordStore.openRecordStore("last", true);
			try {
				// On the first save record 1 does not exist yet, so setRecord throws. addRecord
				// then creates it, and it gets ID 1 because it is the first record of a new store.
				rs.setRecord(1, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				rs.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

}
