/*
 * Tests Biorhythm.Decimal arithmetic: floor and floorMod on negative values, the day fraction from
 * parseTime, that multiply, atan and asin leave their arguments and later results unchanged, and
 * atan2 on the negative x axis.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DecimalTest {

	private static Biorhythm.Decimal d(String s) {
		return new Biorhythm.Decimal(s);
	}

	@Test
	public void floorOfManyDecimalPlacesIsZeroOrMinusOne() {
		assertEquals("-1", Biorhythm.Decimal.floor(d("-0.0027378507871321013")).toString());
		// floorMod(-1, 3.75) is -1 - 3.75 * floor(-1 / 3.75) = -1 + 3.75 = 2.75.
		assertEquals("2.75", Biorhythm.floorMod(d("-1"), d("3.75")).toString());
		// One second is 1 / 86400 = 0.0000115740 of a day, and only the first 12 characters are
		// compared.
		assertEquals("0.0000115740", Biorhythm.parseTime("0:00:01").toString().substring(0, 12));
	}

	@Test
	public void multiplyLeavesItsOperandsAsTheyWere() {
		Biorhythm.Decimal x = d("1.23456789012345678");
		x.multiply(x);
		assertEquals("1.23456789012345678", x.toString());

		String first = Biorhythm.Decimal.atan(d("0.7")).toString();
		Biorhythm.Decimal.asin(d("0.3"));
		assertEquals(first, Biorhythm.Decimal.atan(d("0.7")).toString());
	}

	@Test
	public void angleOfThePointOnTheNegativeAxisIsPi() {
		assertEquals(Biorhythm.Decimal.PI.toString(), Biorhythm.Decimal.atan2(d("0"), d("-1")).toString());
	}
}
