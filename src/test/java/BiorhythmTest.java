/*
 * Tests the Biorhythm model and its static date helpers. bornDaysAgo sets a birth date a given
 * number of calendar days before today, and cycles joins the label and hint of the three cycles so
 * one comparison checks all six strings. serial turns year, month and day into a day serial number
 * through dateFromParts. The tests compare age text, cycle labels and hints, parsed text, and
 * conversions between Date values and serials with and without the time of day.
 */
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class BiorhythmTest {

	private static Biorhythm bornDaysAgo(int days) {
		Calendar c = Calendar.getInstance();
		// A negative amount moves back that many calendar days, across month and year ends.
		c.add(Calendar.DATE, -days);
		Biorhythm model = new Biorhythm();
		model.setBirthDate(Biorhythm.dateToNum(c.getTime(), true, false));
		return model;
	}

	/** Label and hint of the physical, emotional and intellectual cycles, a line each. */
	private static String cycles(Biorhythm model) {
		return model.getPhysicalText() + "|" + model.getPhysicalHint() + "\n"
				+ model.getEmotionalText() + "|" + model.getEmotionalHint() + "\n"
				+ model.getIntellectualText() + "|" + model.getIntellectualHint() + "\n";
	}

	private static Biorhythm.Decimal serial(int y, int m, int d) {
		return Biorhythm.dateFromParts(Biorhythm.toDecimal(y), Biorhythm.toDecimal(m), Biorhythm.toDecimal(d));
	}

	@Test
	public void ageIsWholeYearsOf365Point25Days() {
		// Age is days divided by 365.25, rounded down: 365 / 365.25 = 0.999 gives 0, and 366 /
		// 365.25 = 1.002 gives 1.
		assertEquals("Your Age Is 0", bornDaysAgo(365).getAgeText());
		assertEquals("Your Age Is 1", bornDaysAgo(366).getAgeText());
	}

	@Test
	public void secondHalfOfEachCycleIsBad() {
		// 14804 days: physical day 15, emotional day 20, intellectual day 20
		assertEquals("Physical is Bad |Exhaustion \n"
				+ "Emotional is Bad|Edgy & Irritated \n"
				+ "Intellectual is Bad|Concentration \n", cycles(bornDaysAgo(14804)));
	}

	@Test
	public void intellectualHintReadsTheIntellectualDay() {
		// 31 days: intellectual day 31, emotional day 3
		Biorhythm model = bornDaysAgo(31);
		assertEquals("Intellectual is Bad", model.getIntellectualText());
		assertEquals("Forgetful ", model.getIntellectualHint());
	}

	@Test
	public void wholeDaysStartTheirBandsAndWholeCyclesStartAtDayZero() {
		// 14685 days: physical day 11, emotional day 13, intellectual day 0 (445 x 33)
		assertEquals("Physical is Bad |Easily Tire \n"
				+ "Emotional is Bad|Understanding \n"
				+ "Intellectual is Good |Creativeity \n", cycles(bornDaysAgo(14685)));
	}

	@Test
	public void textThatIsNoDateComesBackAsText() {
		assertEquals("word", Biorhythm.parseObject("word"));
		// A trailing space must not change the parsed value.
		assertEquals(Biorhythm.parseObject("24 10 1965").toString(), Biorhythm.parseObject("24 10 1965 ").toString());
	}

	@Test
	public void numToDateKeepsYearsBefore1970() {
		Calendar c = Calendar.getInstance();
		// Month 10 here is October, because serial takes months from 1, while Calendar.MONTH
		// counts from 0.
		c.setTime(Biorhythm.numToDate(serial(1965, 10, 24), true, false));
		assertEquals(1965, c.get(Calendar.YEAR));
		assertEquals(Calendar.OCTOBER, c.get(Calendar.MONTH));
		assertEquals(24, c.get(Calendar.DATE));
	}

	@Test
	public void timeOfDayUsesTheTwentyFourHourClock() {
		Calendar c = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds, so the serial's fraction comes from hours and
		// minutes alone.
		c.clear();
		c.set(2024, Calendar.MARCH, 5, 15, 30, 0);
		// 15:30 is 15.5 / 24 = 0.6458333 of a day after the day serial 45356.
		assertEquals("45356.6458333333333", Biorhythm.formatNumber(Biorhythm.dateToNum(c.getTime(), true, true)));

		// A fraction of 0.75 is 18 of 24 hours.
		c.setTime(Biorhythm.numToDate(new Biorhythm.Decimal("45356.75"), true, true));
		assertEquals(18, c.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void monthZeroIsDecemberOfThePreviousYear() {
		// Month 0 rolls back to December 2023, whose first day is serial 45261.
		assertEquals("45261", Biorhythm.formatNumber(serial(2024, 0, 1)));
		assertEquals(Biorhythm.formatNumber(serial(2023, 12, 1)), Biorhythm.formatNumber(serial(2024, 0, 1)));
	}
}
