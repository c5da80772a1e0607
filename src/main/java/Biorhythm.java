/*
 * Computes biorhythm readings from a birth date held as a day serial, and carries its own
 * fixed-point Decimal type plus date, time and number-text helpers. Every getter calls compute
 * when the cache flag is clear; compute takes today's serial from the system calendar, derives the
 * age and each cycle's position from the day difference and the periods 23, 28 and 33, picks band
 * and hint texts, and keeps them until setBirthDate or reset clears the flag. Dates are whole
 * serials from julianDay minus 2415020, with a day fraction for the time; parseFlexible,
 * formatPattern, dateToNum and numToDate convert between these and text or java.util.Date. Decimal
 * stores unscaledValue × 10^scale in two longs, aligns scales before comparing or adding, and
 * marks failures with the ordinary value -93242, which the date helpers test through isValidDate.
 */
import java.util.Calendar;
import java.util.Date;

/**
 * Biorhythm calculator with decimal based date and number helpers.
 */
public final class Biorhythm
{
  private static final Decimal ZERO = new Decimal( 0L );
  private static final Decimal ONE = new Decimal( 1L );
  private static final Decimal TEN = new Decimal( 10L );
  private static final Decimal ELEVEN = new Decimal( 11L );
  private static final Decimal TWELVE = new Decimal( 12L );
  private static final Decimal THIRTEEN = new Decimal( 13L );
  private static final Decimal FOURTEEN = new Decimal( 14L );
  private static final Decimal SEVENTEEN = new Decimal( 17L );
  private static final Decimal EIGHTEEN = new Decimal( 18L );
  private static final Decimal TWENTY_TWO = new Decimal( 22L );
  private static final Decimal TWENTY_THREE = new Decimal( 23L );
  private static final Decimal TWENTY_FOUR = new Decimal( 24L );
  /**
   * Birth serial that reset installs; compute measures the day difference from it to today's
   * serial.
   */
  private static final Decimal DEFAULT_BIRTH = new Decimal( 25864L );
  private static final Decimal TWENTY_SEVEN = new Decimal( 27L );
  private static final Decimal TWENTY_EIGHT = new Decimal( 28L );
  private static final Decimal THIRTY = new Decimal( 30L );
  private static final Decimal THIRTY_TWO = new Decimal( 32L );
  private static final Decimal THIRTY_THREE = new Decimal( 33L );
  /**
   * 36525 × 10^-2, that is 365.25, the year length that compute divides the day difference by for
   * the age.
   */
  private static final Decimal YEAR_LENGTH = new Decimal( 36525L, -2L );
  private static final Decimal FIVE = new Decimal( 5L );
  private static final Decimal SIX = new Decimal( 6L );
  private static final Decimal EIGHT = new Decimal( 8L );

  /**
   * True while the text fields and today hold results for the current birthDate; each getter runs
   * compute when it is false, so a new birth date only takes effect once this is cleared.
   */
  private boolean computed;
  private static final int NO_FLAGS = 0;
  private Decimal birthDate;
  private Decimal today;
  /**
   * Filled only at the end of compute, so a getter, which computes first, never returns one of
   * them before it is set.
   */
  private String ageText;
  private String physicalText;
  private String physicalHint;
  private String emotionalText;
  private String emotionalHint;
  private String intellectualText;
  private String intellectualHint;

  public Biorhythm() {
    // Construction goes through reset, so a new instance starts with the default birth serial and
    // no cached results.
    reset(NO_FLAGS);
  }

  /**
   * Restores the default birth serial and marks the cache stale, so the next getter recomputes,
   * also against a fresh today().
   */
  public void reset(int flags) {
    birthDate = DEFAULT_BIRTH;
    computed = false;
  }

  /**
   * Stores the serial as given, with no range check, and clears the cache so the next getter
   * recomputes.
   */
  public void setBirthDate(Decimal value) {
    birthDate = value;
    computed = false;
  }

  public Decimal getBirthDate() {
    return birthDate;
  }

  /**
   * Every getter follows this pattern: compute fills all outputs at once, so the first call pays
   * for all of them, and later calls reuse the results even if the clock passes midnight, until
   * reset or setBirthDate clears the flag.
   */
  public Decimal getToday() {
    if (!computed) {
      compute();
    }
    return today;
  }

  public String getAgeText() {
    if (!computed) {
      compute();
    }
    return ageText;
  }

  public String getPhysicalText() {
    if (!computed) {
      compute();
    }
    return physicalText;
  }

  public String getPhysicalHint() {
    if (!computed) {
      compute();
    }
    return physicalHint;
  }

  public String getEmotionalText() {
    if (!computed) {
      compute();
    }
    return emotionalText;
  }

  public String getEmotionalHint() {
    if (!computed) {
      compute();
    }
    return emotionalHint;
  }

  public String getIntellectualText() {
    if (!computed) {
      compute();
    }
    return intellectualText;
  }

  public String getIntellectualHint() {
    if (!computed) {
      compute();
    }
    return intellectualHint;
  }

  /**
   * Reads birthDate and the current date once, builds every text into locals and assigns the
   * fields only at the end, with computed set last, so an exception midway leaves the earlier
   * cached state as it was.
   */
  private void compute() {
    Decimal birth = birthDate;
    // A whole serial with no time fraction, so diff below is a whole count of days.
    Decimal today = today();
    // Age is floor((today - birth) / 365.25). Example: 45000 and 25864 give 19136 / 365.25 =
    // 52.39..., floored to 52.000...; formatNumber then strips the zeros and the dot, giving
    // "Your Age Is 52".
    String ageString = new StringBuffer()
        .append("Your Age Is ")
        .append(formatNumber(Decimal.floor(divide(subtract(today, birth), YEAR_LENGTH))))
        .toString();

    // position inside each cycle: the fractional part of days / period, times the period
    Decimal diff = subtract(today, birth);
    // The digits after the dot of days / period are parsed back as a fraction and multiplied by
    // the period. The count is length - (dot position - 1), which keeps the dot and everything
    // after it. Example: 19140 / 23 = 832.17...; ".17..." parses to 0.17..., and times 23 that is
    // about 4.0. The division cuts off its last digits, so the value is rounded to the whole day
    // it stands for. A whole quotient has no dot: indexOf then returns the marker, lastChars keeps
    // the whole text, and the value becomes quotient times period, which the remainder by the
    // period brings back to day 0.
    Decimal physicalValue = floorMod(Decimal.round(multiply(
        parseSimple(lastChars(formatNumber(divide(diff, TWENTY_THREE)),
                                    subtract(lengthOf(formatNumber(divide(diff, TWENTY_THREE))),
                                               subtract(indexOf(".", formatNumber(divide(diff, TWENTY_THREE))), ONE)))),
        TWENTY_THREE)), TWENTY_THREE);
    // Same extraction with the 28-day period; the rounded product lies in 0 to 28 and the
    // remainder by 28 brings it into 0 to 27.
    Decimal emotionalValue = floorMod(Decimal.round(multiply(
        parseSimple(lastChars(formatNumber(divide(diff, TWENTY_EIGHT)),
                                    subtract(lengthOf(formatNumber(divide(diff, TWENTY_EIGHT))),
                                               subtract(indexOf(".", formatNumber(divide(diff, TWENTY_EIGHT))), ONE)))),
        TWENTY_EIGHT)), TWENTY_EIGHT);
    // Same extraction with the 33-day period; the remainder by 33 leaves a position from 0 to 32.
    Decimal intellectualValue = floorMod(Decimal.round(multiply(
        parseSimple(lastChars(formatNumber(divide(diff, THIRTY_THREE)),
                                    subtract(lengthOf(formatNumber(divide(diff, THIRTY_THREE))),
                                               subtract(indexOf(".", formatNumber(divide(diff, THIRTY_THREE))), ONE)))),
        THIRTY_THREE)), THIRTY_THREE);

    String physicalString;
    // The bands are half-open: [0, 11) Good, [11, 22) Bad, 22 and above Critical. The remainder
    // keeps each value at 0 or above.
    if (Decimal.lessThan(physicalValue, ZERO)) {
      physicalString = "Critical ";
    } else if (Decimal.lessThan(physicalValue, ELEVEN)) {
      physicalString = "Good ";
    } else if (Decimal.lessThan(physicalValue, TWENTY_TWO)) {
      physicalString = "Bad ";
    } else {
      physicalString = "Critical";
    }

    physicalString = new StringBuffer().append("Physical is ").append(physicalString).toString();
    // Hints split the same 0 to 22 range more finely, breaking at 5, 8, 11, 14, 18 and 22.
    // Example: position 12 fails every test up to ELEVEN and passes the FOURTEEN test, giving
    // "Easily Tire ".
    String physicalHint;
    if (Decimal.lessThan(physicalValue, ZERO)) {
      physicalHint = "Critical ";
    } else if (Decimal.lessThan(physicalValue, FIVE)) {
      physicalHint = "Endurance & Strength ";
    } else if (Decimal.lessThan(physicalValue, EIGHT)) {
      physicalHint = "Stamina & Vitality ";
    } else if (Decimal.lessThan(physicalValue, ELEVEN)) {
      physicalHint = "Energetic ";
    } else if (Decimal.lessThan(physicalValue, FOURTEEN)) {
      physicalHint = "Easily Tire ";
    } else if (Decimal.lessThan(physicalValue, EIGHTEEN)) {
      physicalHint = "Exhaustion ";
    } else if (Decimal.lessThan(physicalValue, TWENTY_TWO)) {
      physicalHint = "Aggressive ";
    } else {
      physicalHint = "Accident Prone";
    }

    // Emotional bands are [0, 13) Good and [13, 27) Bad; 27, the only position above 26 that the
    // remainder by 28 can leave, is Critical.
    String emotionalString;
    if (Decimal.lessThan(emotionalValue, ZERO)) {
      emotionalString = "Critical ";
    } else if (Decimal.lessThan(emotionalValue, THIRTEEN)) {
      emotionalString = "Good ";
    } else if (Decimal.lessThan(emotionalValue, TWENTY_SEVEN)) {
      emotionalString = "Bad";
    } else {
      emotionalString = "Critical ";
    }

    emotionalString = new StringBuffer().append("Emotional is ").append(emotionalString).toString();
    // Hints break at 5, 10, 14, 18, 22 and 27, independently of the bands above. Example: position
    // 13 reads Bad in the text but "Understanding " as its hint, since 13 is below FOURTEEN.
    String emotionalHintString;
    if (Decimal.lessThan(emotionalValue, ZERO)) {
      emotionalHintString = "Critical ";
    } else if (Decimal.lessThan(emotionalValue, FIVE)) {
      emotionalHintString = "Cheerful ";
    } else if (Decimal.lessThan(emotionalValue, TEN)) {
      emotionalHintString = "Pleasant & Creative";
    } else if (Decimal.lessThan(emotionalValue, FOURTEEN)) {
      emotionalHintString = "Understanding ";
    } else if (Decimal.lessThan(emotionalValue, EIGHTEEN)) {
      emotionalHintString = "No Patience ";
    } else if (Decimal.lessThan(emotionalValue, TWENTY_TWO)) {
      emotionalHintString = "Edgy & Irritated ";
    } else if (Decimal.lessThan(emotionalValue, TWENTY_SEVEN)) {
      emotionalHintString = "Edgy & Depressed ";
    } else {
      emotionalHintString = "Vindictive";
    }

    // Intellectual bands are [0, 17) Good and [17, 32) Bad; 32, the top position the remainder by
    // 33 leaves, is Critical.
    String intellectualString;
    if (Decimal.lessThan(intellectualValue, ZERO)) {
      intellectualString = "Critical ";
    } else if (Decimal.lessThan(intellectualValue, SEVENTEEN)) {
      intellectualString = "Good ";
    } else if (Decimal.lessThan(intellectualValue, THIRTY_TWO)) {
      intellectualString = "Bad";
    } else {
      intellectualString = "Critical ";
    }

    intellectualString = new StringBuffer().append("Intellectual is ").append(intellectualString).toString();
    // Hints break at 6, 12, 18, 24, 30 and 32. Example: position 17 gives "Common Sense " while
    // the text above already reads Bad.
    String intellectualHintString;
    if (Decimal.lessThan(intellectualValue, ZERO)) {
      intellectualHintString = "Critical ";
    } else if (Decimal.lessThan(intellectualValue, SIX)) {
      intellectualHintString = "Creativeity ";
    } else if (Decimal.lessThan(intellectualValue, TWELVE)) {
      intellectualHintString = "Judgement";
    } else if (Decimal.lessThan(intellectualValue, EIGHTEEN)) {
      intellectualHintString = "Common Sense ";
    } else if (Decimal.lessThan(intellectualValue, TWENTY_FOUR)) {
      intellectualHintString = "Concentration ";
    } else if (Decimal.lessThan(intellectualValue, THIRTY)) {
      intellectualHintString = "Temperamental ";
    } else if (Decimal.lessThan(intellectualValue, THIRTY_TWO)) {
      intellectualHintString = "Forgetful ";
    } else {
      intellectualHintString = "Accidents";
    }

    // The qualifier is needed because the local today declared at the start shadows the field.
    this.today = today;
    ageText = ageString;
    physicalText = physicalString;
    this.physicalHint = physicalHint;
    emotionalText = emotionalString;
    this.emotionalHint = emotionalHintString;
    intellectualText = intellectualString;
    intellectualHint = intellectualHintString;
    computed = true;
  }

  /**
   * Each static helper forwards to the instance method of its first argument, so results keep that
   * behaviour: add and subtract can give the -93242 marker on overflow, and divide gives it for a
   * zero divisor.
   */
  public static Decimal add(Decimal b1, Decimal b2) {
    return b1.add(b2);
  }
  public static Decimal subtract(Decimal b1, Decimal b2) {
    return b1.subtract(b2);
  }
  public static Decimal divide(Decimal b1, Decimal b2) {
    return b1.divide(b2);
  }
  public static Decimal multiply(Decimal b1, Decimal b2) {
    return b1.multiply(b2);
  }
  public static Decimal toDecimal(int i1) {
    return new Decimal(i1);
  }
  /**
   * Narrows toLong's result, which truncates toward zero, so 3.9 gives 3 and -2.5 gives -2; a
   * value outside the int range keeps only its low 32 bits.
   */
  public static int toInt(Decimal b1) {
    return (int)b1.toLong();
  }
  /**
   * Floor-based remainder b1 - b2 × floor(b1 / b2), whose sign follows b2. Example: -5 and 23 give
   * -5 - 23 × -1 = 18, and 47 and 23 give 47 - 46 = 1.
   */
  public static Decimal floorMod(Decimal b1, Decimal b2) {
    return subtract(b1, multiply(b2, Decimal.floor(divide(b1, b2))));
  }
  /**
   * Letter test for splitTokens; a character with no case, such as a digit or ':', is not a letter
   * here.
   */
  public static boolean isLetter(char c1) {
    return Character.isLowerCase(c1) || Character.isUpperCase(c1);
  }

  public static final String TRUE_TEXT = "TRUE";
  private static final String FALSE_TEXT = "FALSE";
  private static final char DOT = '.';
  private static final char COMMA = ',';
  // Weekday labels used by formatPattern
  private static final String[] SHORT_DAYS= {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
  private static final String[] LONG_DAYS= {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
  // Month labels used when formatting dates
  private static final String[] SHORT_MONTHS= {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
  private static final String[] LONG_MONTHS= {"January","February","March","April","May","June","July","August","September","October","November","December"};
  /**
   * Separator table for formatPattern; pattern code 32 selects its single entry.
   */
  private static final String[] DASH= {"-"};

  /**
   * formatPattern layout: day of month, dash, three-letter month, dash, two-digit year.
   */
  public static final int[] DATE_PATTERN_A={6,32,4,32,10};
  /**
   * Same layout as DATE_PATTERN_A, with code 7 padding the day to two digits.
   */
  public static final int[] DATE_PATTERN_B={7,32,4,32,10};
  /**
   * These go through the String constructor: the digits after the dot set the scale, so "0." has
   * scale 0, "0.5" is 5 × 10^-1 and "1721425.5" is 17214255 × 10^-1.
   */
  private static final Decimal ZERO_TEXT = new Decimal("0.");
  private static final Decimal EPS_TEXT = new Decimal("0.00000001");
  private static final Decimal POINT_ONE_TEXT = new Decimal("0.1");
  private static final Decimal CONST_0_2316419 = new Decimal("0.2316419");
  private static final Decimal CONST_0_31938153 = new Decimal("0.31938153");
  private static final Decimal HALF_TEXT = new Decimal("0.5");
  private static final Decimal ONE_TEXT = new Decimal("1.");
  private static final Decimal TEN_TEXT = new Decimal("10.");
  private static final Decimal HUNDRED_TEXT = new Decimal("100.");
  private static final Decimal THOUSAND_TEXT = new Decimal("1000.");
  private static final Decimal TWELVE_TEXT = new Decimal("12.");
  private static final Decimal DAYS_400_YEARS = new Decimal("146097.");
  private static final Decimal DAYS_4_YEARS = new Decimal("1461.");
  private static final Decimal HALF_TURN_TEXT = new Decimal("180.");
  private static final Decimal YEAR_1899 = new Decimal("1899");
  private static final Decimal YEAR_1900 = new Decimal("1900.");
  private static final Decimal CONST_1_330274429 = new Decimal("1.330274429");
  private static final Decimal CONST_1_781477937 = new Decimal("1.781477937");
  private static final Decimal TWO_TEXT = new Decimal("2.");
  private static final Decimal YEAR_2000 = new Decimal("2000.");
  private static final Decimal TWENTY_EIGHT_TEXT = new Decimal("28.");
  private static final Decimal TWENTY_NINE_TEXT = new Decimal("29.");
  private static final Decimal THREE_TEXT = new Decimal("3.");
  private static final Decimal THIRTY_TEXT = new Decimal("30.");
  private static final Decimal THIRTY_ONE_TEXT = new Decimal("31.");
  private static final Decimal THIRTY_TWO_TEXT = new Decimal("32");
  private static final Decimal DEGREES_TEXT = new Decimal("360.");
  private static final Decimal SECONDS_PER_HOUR = new Decimal("3600.");
  private static final Decimal CONST_362 = new Decimal("362.");
  // Number of days normally contained in a year
  private static final Decimal DAYS_PER_YEAR_TEXT = new Decimal("365.");
  private static final Decimal CENTURY_DAYS_MINUS_ONE = new Decimal("36524.");
  private static final Decimal CONST_367 = new Decimal("367.");
  private static final Decimal CONST_373 = new Decimal("373.");
  private static final Decimal YEAR_3999 = new Decimal("3999.");
  private static final Decimal FOUR_TEXT = new Decimal("4.");
  private static final Decimal FOUR_HUNDRED_TEXT = new Decimal("400.");
  private static final Decimal FIFTY_NINE_TEXT = new Decimal("59.");
  private static final Decimal SIX_TEXT = new Decimal("6.");
  private static final Decimal SIXTY_TEXT = new Decimal("60.");
  private static final Decimal SECONDS_PER_DAY = new Decimal("86400.");
  private static final Decimal YEAR_9999 = new Decimal("9999.");
  private static final Decimal NEG_ONE_TEXT = new Decimal("-1.");
  private static final Decimal NEG_TWO_TEXT = new Decimal("-2.");
  private static final Decimal CONST_NEG_0_356563782 = new Decimal("-0.356563782");
  private static final Decimal CONST_NEG_1_821255978 = new Decimal("-1.821255978");
  private static final Decimal JULIAN_EPOCH_TEXT = new Decimal("1721425.5");
  private static final Decimal TINY_TEXT = new Decimal("0.0001");
  private static final String ZEROS_TEXT = "00000000000000";
  /**
   * Wraps the -93242 marker; DecimalWrapper.NAN refers to the same Decimal object as Decimal.NAN.
   */
  private static final DecimalWrapper NAN_WRAPPER = new DecimalWrapper(DecimalWrapper.NAN);
  private static final String EMPTY_TEXT = "";

  /**
   * julianDay adds this to its day count, so year 1, month 1, day 1 gives 1721426;
   * gregorianFromJulian subtracts it again plus one.
   */
  public static final long JULIAN_EPOCH = 1721425L;

  /**
   * Fixed point decimal number: unscaledValue * 10^scale.
   * NAN marks invalid results.
   */
  public static class Decimal {
    public final static Decimal POSITIVE_INFINITY = new Decimal(-1, 1000);
    public final static Decimal NEGATIVE_INFINITY = new Decimal(1, 1000);
    /**
     * 5 × 10^-1, the 0.5 that round adds before flooring and that sqrt multiplies by in each
     * Newton step.
     */
    final static Decimal HALF = new Decimal(5,-1);
    final static Decimal ONE_SMALL = new Decimal(1);
    /**
     * NAN is the ordinary value -93242, not a separate state. Any computed result equal to -93242
     * prints "NaN" and fails isValidDate. DecimalWrapper.NAN is this same marker.
     */
    final static Decimal NAN = new Decimal(-93242);
    final static int SCALE_CONST = 5;
    /**
     * √3 to 18 places, used by atan in its reduction step.
     */
    final static Decimal SQRT_THREE = new Decimal(1732050807568877294L,-18);
    public final static Decimal PI = new Decimal(3141592653589793238L,-18);
    private final static Decimal ZERO_DECIMAL = new Decimal();
    private final static Decimal ONE_DECIMAL = new Decimal(1);
    /**
     * Declared after ZERO_DECIMAL and ONE_DECIMAL because static fields initialize top to bottom
     * and exp, add and divide read both; placed earlier, they would still be null during this
     * call.
     */
    final static Decimal E = new Decimal(exp(ONE_DECIMAL));
    /**
     * Each π fraction comes from PI through divideByLong, whose long division truncates after
     * about 18 significant digits.
     */
    private final static Decimal HALF_PI = PI.divideByLong(2);
    private final static Decimal QUARTER_PI = HALF_PI.divideByLong(2);
    private final static Decimal SIXTH_PI = HALF_PI.divideByLong(3);
    private final static Decimal TWELFTH_PI = SIXTH_PI.divideByLong(2);
    private final static Decimal TWO_PI = PI.multiplyByLong(2);
    private final static Decimal FOUR_PI = PI.multiplyByLong(4);
    /**
     * Values are not normalised except for zero: 50 × 10^0 and 5 × 10^1 can both occur, which is
     * why every comparison and sum aligns scales first.
     */
    private long unscaledValue;
    private long scale;

    /**
     * Counts the digits right after the dot for the scale, deletes only the dot and parses the
     * rest with Long.parseLong. Example: "-12.34" becomes -1234 with scale -2. Text parseLong
     * rejects, such as "", letters or more digits than a long holds, throws NumberFormatException,
     * which parseSafe, parseDecimal and parseSimple turn into the marker.
     */
    public Decimal(String s) {
      int dot = s.indexOf(".");
      int digits = 0;
      if (dot != -1) {
        for (int i = dot + 1; i < s.length() && Character.isDigit(s.charAt(i)); i++)
          digits++;
        s = new StringBuffer().append(s.substring(0, dot)).append(s.substring(dot + 1)).toString();
      }
      unscaledValue = Long.parseLong(s);
      scale = -digits;
    }

    /**
     * Compares by value, so any computed -93242, at any scale, counts as the marker.
     */
    public static final boolean isNaN(Decimal s) {
      return equalTo(s, NAN);
    }
    public static final Decimal abs(Decimal m) {
      if (m.unscaledValue < 0)
        return m.negated();
      return m;
    }
    /**
     * Ceiling as the negated floor of the negation: 2.5 becomes floor(-2.5) = -3 and then 3.
     */
    public static Decimal ceil(Decimal m) {
      return floor(m.negated()).negated();
    }
    /**
     * Floors toward negative infinity and keeps the scale. Example: -25 × 10^-1 gives (-25 / 10) ×
     * 10 = -20; since -25 - -20 < 0 it becomes -30, i.e. -3.0. A scale of 0 or more is already
     * whole and passes through unchanged. With more than 18 places 10^-scale leaves the long
     * range, and the value lies below 1 in size, so its floor is 0 or -1.
     */
    public static Decimal floor(Decimal aNumber) {
      long lv = aNumber.unscaledValue;
      if (aNumber.scale < -18)
        return new Decimal(lv < 0 ? -1 : 0);
      if (aNumber.scale < 0) {
        long i = 1;
        for (long k = 0; k < -aNumber.scale; k++)
          i *= 10;
        lv = (lv / i) * i;
        if (aNumber.unscaledValue - lv < 0) {
          lv -= i;
        }
      }
      return new Decimal(lv, aNumber.scale);
    }
    /**
     * Aligns scales before comparing: the operand with the larger scale is multiplied by 10 while
     * it stays below 92233720368547758, Long.MAX_VALUE / 100, so one more step cannot overflow;
     * past that the other is divided by 10 instead, dropping its last digit. Example: 5 × 10^0
     * against 49 × 10^-1 becomes 50 against 49, so the result is 1.
     */
    private int compareValues(Decimal b) {
      long lv1 = scale, lv2 = b.scale;
      long a = unscaledValue, alt = b.unscaledValue;
      while (lv1 != lv2) {
        if (lv1 > lv2) {
          if (Math.abs(a) < 92233720368547758L) {
            a = a * 10;
            lv1--;
          } else {
            alt /= 10;
            lv2++;
          }
        } else if (lv1 < lv2) {
          if (Math.abs(alt) < 92233720368547758L) {
            alt = alt * 10;
            lv2--;
          } else {
            a /= 10;
            lv1++;
          }
        }
      }
      return (a > alt)?1:(a == alt)?0:-1;
    }
    /**
     * Returns n2 when the two compare equal; min below does the same.
     */
    public static Decimal max(Decimal n1, Decimal n2) {
      if (greaterThan(n1, n2))
        return n1;
      return n2;
    }
    public static Decimal min(Decimal n1, Decimal n2) {
      if (lessThan(n1, n2))
        return n1;
      return n2;
    }
    /**
     * Rounds half up: 2.5 + 0.5 floors to 3, and -2.5 + 0.5 floors to -2.
     */
    public static Decimal round(Decimal a) {
      return floor(a.add(HALF));
    }
    /**
     * All six comparison helpers go through compareValues, so they share its scale alignment and
     * its digit loss for very wide operands.
     */
    public static final boolean equalTo(Decimal v1, Decimal v2) {
      return v1.compareValues(v2) == 0;
    }
    public static final boolean notEqualTo(Decimal v1, Decimal v2) {
      return v1.compareValues(v2) != 0;
    }
    public static final boolean greaterThan(Decimal v1, Decimal v2) {
      return v1.compareValues(v2) > 0;
    }
    public static final boolean greaterOrEqual(Decimal v1, Decimal v2) {
      return v1.compareValues(v2) >= 0;
    }
    public static final boolean lessThan(Decimal v1, Decimal v2) {
      return v1.compareValues(v2) < 0;
    }
    public static final boolean lessOrEqual(Decimal v1, Decimal v2) {
      return v1.compareValues(v2) <= 0;
    }
    public Decimal() {
      scale = 0;
      unscaledValue = 0;
    }
    public Decimal(long p) {
      unscaledValue = p;
      scale = 0;
    }
    /**
     * A zero unscaled value always gets scale 0, so zero has a single form whatever scale was
     * asked for.
     */
    public Decimal(long p, long r) {
      unscaledValue = p;
      if (unscaledValue == 0)
        scale = 0;
      else
        scale = r;
    }
    /**
     * Builds a separate object with the same value; multiply depends on this, because multiplyCopy
     * trims its operands in place.
     */
    public Decimal(Decimal s) {
      unscaledValue = s.unscaledValue;
      if (unscaledValue == 0)
        scale = 0;
      else
        scale = s.scale;
    }
    /**
     * Moves to scale 0 one decimal place at a time; Java integer division truncates toward zero,
     * so 19 × 10^-1 gives 1 and -19 × 10^-1 gives -1.
     */
    public long toLong() {
      long s = scale;
      long q = unscaledValue;
      while (s != 0) {
        if (s < 0) {
          q /= 10;
          s ++;
        } else {
          q *= 10;
          s --;
        }
      }
      return q;
    }
    /**
     * Writes the digits of unscaledValue and places a dot width digits from the right, padding
     * with zeros when there are fewer digits: 5 × 10^-3 becomes "0.005", 12345 × 10^-2 becomes
     * "123.45" and 7 × 10^2 becomes "700". Scale 0 or above gives no dot, which formatDecimal
     * relies on when it strips zeros.
     */
    public String toString() {
      if (equalsDecimal(NAN))
        return "NaN";
      String s = new Long(unscaledValue).toString();
      int length = s.length();
      boolean negative = false;
      if (unscaledValue < 0) {
        negative = true;
        // The decrement takes effect after the call, so the slice drops only the '-' and length
        // then counts the digits alone.
        s = s.substring(1,length--);
      }
      if (scale < 0) {
        int width = (int)Math.abs(scale);
        if (width < length)
          s = new StringBuffer().append(s.substring(0, length-width)).append(DOT).append(s.substring(length-width)).toString();
        else {
          for (int i = 0; i < width-length; i++)
            s = new StringBuffer().append("0").append(s).toString();
          s = new StringBuffer().append("0.").append(s).toString();
        }
        if (negative)
          s = new StringBuffer().append("-").append(s).toString();
      } else {
        for (int i = 0; i < scale;i ++)
          s = new StringBuffer().append(s).append("0").toString();
        if (negative)
          s = new StringBuffer().append("-").append(s).toString();
      }
      return s;
    }
    /**
     * Adding zero returns a copy at once. Otherwise the scales are aligned as in compareValues; if
     * the sum would pass a long limit, both sides lose one digit, and if it still would, the
     * result is the marker. Example: 1.5 + 2.25 aligns 15 to 150 at scale -2 and gives 375 ×
     * 10^-2.
     */
    public Decimal add(Decimal a) {
      if (a.equalsDecimal(ZERO_DECIMAL))
        return new Decimal(this);
      long lv1 = scale, lv2 = a.scale;
      long a1 = unscaledValue, alt = a.unscaledValue;
      while (lv1 != lv2) {
        if (lv1 > lv2) {
          if (Math.abs(a1) < 92233720368547758L) {
            a1 = a1 * 10;
            lv1--;
          } else {
            alt /= 10;
            lv2++;
          }
        } else if (lv1 < lv2) {
          if (Math.abs(alt) < 92233720368547758L) {
            alt = alt * 10;
            lv2--;
          } else {
            a1 /= 10;
            lv1++;
          }
        }
      }
      if ((a1 > 0 && alt > Long.MAX_VALUE - a1) ||
          (a1 < 0 && alt < Long.MIN_VALUE - a1)) {
        // Both operands drop a digit together so their scales still match, and lv1 stays the scale
        // of the sum.
        a1 /= 10;
        lv1++;
        alt /= 10;
        lv2++;
      }
      if (a1 > 0 && alt > Long.MAX_VALUE - a1)
        return new Decimal(NAN);
      else if (a1 < 0 && alt < Long.MIN_VALUE - a1)
        return new Decimal(NAN);
      return new Decimal(a1 + alt, lv1);
    }
    /**
     * Subtracting zero returns a copy; otherwise it adds the operand with its sign flipped.
     */
    public Decimal subtract(Decimal a) {
      if (a.equalsDecimal(ZERO_DECIMAL))
        return new Decimal(unscaledValue, scale);
      return add(new Decimal(-a.unscaledValue, a.scale));
    }
    public Decimal multiplyByLong(long n) {
      return multiply(new Decimal(n, 0));
    }
    /**
     * Multiplying by exactly 1 or by 0 returns before the loop. The zero check also keeps the
     * Long.MAX_VALUE / |x| tests from dividing by zero. Both operands are copied, since the loop
     * trims the copies.
     */
    public Decimal multiply(Decimal a) {
      return new Decimal(this).multiplyCopy(new Decimal(a));
    }
    /**
     * Works on copies that the loop trims in place. Example: 5000000000 × 3000000000 would pass
     * Long.MAX_VALUE, so the larger-or-equal operand, this, becomes 500000000 with scale 1, after
     * which the product 1500000000000000000 × 10^1 fits.
     */
    private Decimal multiplyCopy(Decimal a) {
      if (a.equalsDecimal(ONE_DECIMAL))
        return new Decimal(this);
      else if (a.equalsDecimal(ZERO_DECIMAL) || equalsDecimal(ZERO_DECIMAL))
        return new Decimal(ZERO_DECIMAL);
      // scale down the larger operand until the product fits into a long
      while (true) {
        // Only the operand with the larger magnitude loses its last digit on each pass, and the
        // loop stops as soon as Long.MAX_VALUE divided by the smaller one is at least the larger
        // one.
        if (Math.abs(a.unscaledValue) > Math.abs(unscaledValue)) {
          if (Long.MAX_VALUE / Math.abs(unscaledValue) < Math.abs(a.unscaledValue)) {
            a.unscaledValue /= 10;
            a.scale++;
          } else
            break;
        } else {
          if (Long.MAX_VALUE / Math.abs(a.unscaledValue) < Math.abs(unscaledValue)) {
            unscaledValue /= 10;
            scale++;
          } else
            break;
        }
      }
      long scale = this.scale + a.scale;
      long val = unscaledValue * a.unscaledValue;
      return new Decimal(val, scale);
    }
    private Decimal divideByLong(long n) {
      return divide(new Decimal(n, 0));
    }
    /**
     * Long division, one digit per pass, truncating rather than rounding. Example: 1 / 4 takes
     * quotient digits 0, 2, 5 while the scale falls to -2, giving 25 × 10^-2 = 0.25. A
     * non-terminating quotient stops once q holds about 18 digits.
     */
    public Decimal divide(Decimal a) {
      if (a.equalsDecimal(ONE_DECIMAL))
        return new Decimal(this);
      long lv1 = scale, lv2 = a.scale;
      long a1 = unscaledValue, alt = a.unscaledValue;
      long q = 0;
      if (a1 == 0)
        return new Decimal(ZERO_DECIMAL);
      if (alt == 0)
        return new Decimal(NAN);
      // long division, one decimal digit per step
      while (true) {
        // Each pass adds the next digit to q, and q is multiplied by 10 at the end of every pass
        // that continues, so the new digit always lands in the ones place.
        q += a1 / alt;
        a1 = a1 % alt;
        if (a1 == 0)
          break;
        else if (Math.abs(q) > Long.MAX_VALUE / 10)
          break;
        else if (Math.abs(a1) > Long.MAX_VALUE / 10) {
          // When the remainder is too large to shift left, the divisor is shifted right instead;
          // either branch lowers the result scale lv1 - lv2 by one.
          alt /= 10;
          lv2 += 1;
        } else {
          a1 *= 10;
          lv1 -= 1;
        }
        q *= 10;
      }
      // Trailing zeros from the digit loop are removed: 500 / 5 gives 100 at scale 0, stored as 1
      // × 10^2, which toString still prints as "100".
      Decimal d = new Decimal(q, lv1-lv2);
      d.stripTrailingZeros();
      return d;
    }
    /**
     * Zero is returned early because 0 % 10 is 0 and the loop below would never end.
     */
    private void stripTrailingZeros() {
      if (unscaledValue == 0)
        return;
      while (unscaledValue % 10 == 0) {
        unscaledValue /= 10;
        scale ++;
      }
    }
    /**
     * Same alignment as compareValues, reporting only a > alt; lessThanPrivate and equalsDecimal
     * below repeat it with < and ==.
     */
    private boolean greaterThanPrivate(Decimal b) {
      long lv1 = scale, lv2 = b.scale;
      long a = unscaledValue, alt = b.unscaledValue;
      while (lv1 != lv2) {
        if (lv1 > lv2) {
          if (Math.abs(a) < 92233720368547758L) {
            a = a * 10;
            lv1--;
          } else {
            alt /= 10;
            lv2++;
          }
        } else if (lv1 < lv2) {
          if (Math.abs(alt) < 92233720368547758L) {
            alt = alt * 10;
            lv2--;
          } else {
            a /= 10;
            lv1++;
          }
        }
      }
      return (a > alt);
    }
    /**
     * True when this value is below a.
     */
    private boolean lessThanLong(long a) {
      return lessThanPrivate(new Decimal(a, 0));
    }
    private boolean lessThanPrivate(Decimal b) {
      long lv1 = scale, lv2 = b.scale;
      long a = unscaledValue, alt = b.unscaledValue;
      while (lv1 != lv2) {
        if (lv1 > lv2) {
          if (Math.abs(a) < 92233720368547758L) {
            a = a * 10;
            lv1--;
          } else {
            alt /= 10;
            lv2++;
          }
        } else if (lv1 < lv2) {
          if (Math.abs(alt) < 92233720368547758L) {
            alt = alt * 10;
            lv2--;
          } else {
            a /= 10;
            lv1++;
          }
        }
      }
      return (a < alt);
    }
    private boolean equalsDecimal(Decimal b) {
      long lv1 = scale, lv2 = b.scale;
      long a = unscaledValue, alt = b.unscaledValue;
      while (lv1 != lv2) {
        if (lv1 > lv2) {
          if (Math.abs(a) < 92233720368547758L) {
            a = a * 10;
            lv1--;
          } else {
            alt /= 10;
            lv2++;
          }
        } else if (lv1 < lv2) {
          if (Math.abs(alt) < 92233720368547758L) {
            alt = alt * 10;
            lv2--;
          } else {
            a /= 10;
            lv1++;
          }
        }
      }
      return (a == alt);
    }
    private Decimal negated() {
      return new Decimal(-unscaledValue, scale);
    }
    /**
     * x is reduced into [-π, π] in steps of TWO_PI (2π). Then the sine Taylor series is summed
     * through x^11 and clamped to [-1, 1].
     */
    public static Decimal sin(Decimal x) {
      for (;x.greaterThanPrivate(PI);x=x.subtract(TWO_PI)); 
      for (;x.lessThanPrivate(PI.negated());x=x.add(TWO_PI));
      Decimal p3 = x.multiply(x.multiply(x)),
      x3 = p3.divideByLong(6),
      p5 = x.multiply(x.multiply(p3)),
      x5 = p5.divideByLong(120),
      p7 = x.multiply(x.multiply(p5)),
      x7 = p7.divideByLong(5040),
      p9 = x.multiply(x.multiply(p7)),
      x9 = p9.divideByLong(362880),
      x11 = x.multiply(x.multiply(p9)).divideByLong(39916800),
      r = x.subtract(x3).add(x5).subtract(x7).add(x9).subtract(x11);
      if (r.lessThanPrivate(ONE_DECIMAL.negated()))
        return new Decimal(-1);
      if (r.greaterThanPrivate(ONE_DECIMAL))
        return new Decimal(1);
      return r;
    }
    /**
     * Same reduction into [-π, π] as sin; the series 1 - x²/2 + x⁴/24 - x⁶/720 + x⁸/40320 is then
     * clamped to [-1, 1].
     */
    public static Decimal cos(Decimal x) {
      for (;x.greaterThanPrivate(PI);x=x.subtract(TWO_PI)); 
      for (;x.lessThanPrivate(PI.negated());x=x.add(TWO_PI));
      Decimal x2 = x.multiply(x),
      x3 = x2.divideByLong(2),
      p4 = x2.multiply(x2),
      x5 = p4.divideByLong(24),
      x7 = x2.multiply(p4).divideByLong(720),
      x9 = p4.multiply(p4).divideByLong(40320),
      r = ONE_DECIMAL.subtract(x3).add(x5).subtract(x7).add(x9);
      if (r.lessThanLong(-1))
        return new Decimal(-1);
      if (r.greaterThanPrivate(ONE_DECIMAL))
        return new Decimal(1);
      return r;
    }
    /**
     * Zero and negative input give 0, and 1 gives 1. Input below 1 is inverted and the result
     * inverted back. Larger input is divided by 16 until it is at most 16, each division later
     * undone by one multiplication by 4, and five Newton steps y = (y + x / y) / 2 start from 2.
     * Example: 100 becomes 6.25, Newton gives about 2.5, times 4 is 10.
     */
    public static Decimal sqrt(Decimal x) {
      boolean s = false;
      long i2 = 0;
      if (x.lessThanPrivate(ZERO_DECIMAL) || x.equalsDecimal(ZERO_DECIMAL))
        return new Decimal(ZERO_DECIMAL);
      else if (x.equalsDecimal(ONE_DECIMAL))
        return new Decimal(ONE_DECIMAL);
      else if (x.lessThanPrivate(ONE_DECIMAL)) {
        x = ONE_DECIMAL.divide(x);
        s = true;
      }
      while (x.greaterThanPrivate(new Decimal(16))) {
        i2++;
        x = x.divideByLong(16);
      }
      // Newton iterations
      Decimal y = new Decimal(2);
      for (int i1 = 5;i1 > 0; i1--) {
        y = y.add(x.divide(y)).multiply(HALF);
      }
      for (;i2 > 0; i2--) {
        y = y.multiplyByLong(4);
      }
      if (s)
        y = ONE_DECIMAL.divide(y);
      return y;
    }
    /**
     * Returns sin(x) / cos(x). It gives the marker when the cosine sum is exactly zero.
     */
    public static Decimal tan(Decimal x) {
      Decimal f = cos(x);
      if (f.equalsDecimal(ZERO_DECIMAL)) return new Decimal(NAN);
      return sin(x).divide(f);
    }
    /**
     * Returns π/2 - asin(x).
     */
    public static Decimal acos(Decimal x) {
      return HALF_PI.subtract(asin(x));
    }
    /**
     * Only -1 ≤ x ≤ 1 is accepted; outside that it returns the marker. At ±1 the quotient below
     * would divide by zero, so those ends return ±HALF_PI directly.
     */
    public static Decimal asin(Decimal x) {
      if (x.lessThanPrivate(ONE_DECIMAL.negated()) || x.greaterThanPrivate(ONE_DECIMAL))
        return new Decimal(NAN);
      else if (x.equalsDecimal(ONE_DECIMAL.negated()))
        return HALF_PI.negated();
      else if (x.equalsDecimal(ONE_DECIMAL))
        return HALF_PI;
      return atan(x.divide(sqrt(ONE_DECIMAL.subtract(x.multiply(x)))));
    }
    /**
     * Negative input is flipped and the sign restored at the end. x > 1 uses π/2 - f(1/x), so the
     * polynomial only sees 0 ≤ x ≤ 1. Each reduction step maps x to (x × SQRT_THREE - 1) / (x +
     * SQRT_THREE), and SIXTH_PI (π/6) is added back once per step.
     */
    public static Decimal atan(Decimal x) {
      Decimal a, m = SQRT_THREE, y = null;
      boolean i = false, i1 = false;
      long k = 0;
      if (x.lessThanPrivate(ZERO_DECIMAL)) {
        x = x.negated();
        i = true;
      }
      if (x.greaterThanPrivate(ONE_DECIMAL)) {
        x = ONE_DECIMAL.divide(x);
        i1 = true;
      }
      for (;x.greaterThanPrivate(TWELFTH_PI); x = x.multiply(m).subtract(ONE_DECIMAL).multiply(y)) {
        k++;
        a = x.add(m);
        y = ONE_DECIMAL.divide(a);
      }
      // On the reduced x, at most π/12, the result is x × (0.55913709 / (x² + 1.4087812) +
      // 0.60310579 - 0.05160454 × x²).
      Decimal x2 = x.multiply(x);
      a = x2.add(new Decimal(14087812,-7));
      x = new Decimal(55913709,-8).divide(a).add(new Decimal(60310579,-8)).subtract(x2.multiply(new Decimal(5160454,-8))).multiply(x);
      for (;k > 0;k--) {
        x = x.add(SIXTH_PI);
      }
      if (i1) {
        x = HALF_PI.subtract(x);
      }
      if (i) {
        x = x.negated();
      }
      return x;
    }
    /**
     * Returns atan(x / a), adding π when x ≥ 0 and a < 0 and subtracting π when both are
     * negative. a = 0 gives the marker whatever x is.
     */
    public static Decimal atan2(Decimal x, Decimal a) {
      if (a.equalsDecimal(ZERO_DECIMAL))
        return new Decimal(NAN);
      Decimal ret = atan(x.divide(a));
      if (x.unscaledValue >= 0 && a.unscaledValue < 0) {
        ret = ret.add(PI);
      }
      if (x.unscaledValue < 0 && a.unscaledValue < 0) {
        ret = ret.subtract(PI);
      }
      return ret;
    }
    /**
     * Sums x^k / k! for k = 0 to 48. A negative x returns 1 / sum(|x|), and zero returns 1.
     * E is this sum at 1.
     */
    public static Decimal exp(Decimal x) {
      if (x.equalsDecimal(ZERO_DECIMAL))
        return new Decimal(ONE_DECIMAL);
      Decimal r = new Decimal(ONE_DECIMAL), t = null;
      long k = 1;
      boolean b = x.lessThanPrivate(ZERO_DECIMAL);
      if (b) {
        x = x.negated();
      }
      // t holds the next term: the loop adds it, then forms the following term from it with one
      // multiply by x and one divide by j, so no factorial is computed separately.
      t = new Decimal(x).divideByLong(k);
      for (long j = 2; j < 50; j++) {
        r = r.add(t);
        t = t.multiply(x).divideByLong(j);
      }
      if (b)
        return ONE_DECIMAL.divide(r);
      return r;
    }
    /**
     * Defined for positive x only; anything else gives the marker. With p = (x - 1) / (x + 1) it
     * sums 2 × (p + p³/3 + p⁵/5 + ...) over the 25 odd powers up to p^49. Example: x = 1 gives p =
     * 0 and returns 0.
     */
    public static Decimal ln(Decimal x) {
      if (!x.greaterThanPrivate(ZERO_DECIMAL))
        return new Decimal(NAN);
      Decimal c = new Decimal(ZERO_DECIMAL), p = x.subtract(ONE_DECIMAL).divide(x.add(ONE_DECIMAL)), r = new Decimal(p), x2 = r.multiply(p);
      for (long i = 1; i < 50; i += 2) {
        c = c.add(r.divideByLong(i));
        r = r.multiply(x2);
      }
      c = c.multiplyByLong(2);
      return c;
    }
    public static Decimal pow(Decimal x, Decimal a) {
      // The base checks come first, so x = 0 returns 0 and x = 1 returns 1 for any exponent,
      // including 0.
      if (x.equalsDecimal(ZERO_DECIMAL))
        return new Decimal(ZERO_DECIMAL);
      else if (x.equalsDecimal(ONE_DECIMAL))
        return new Decimal(ONE_DECIMAL);
      else if (a.equalsDecimal(ZERO_DECIMAL))
        return new Decimal(ONE_DECIMAL);
      // a counts as whole only when it equals its truncation. lessThanLong(0) marks a negative
      // exponent, whose product is inverted. Example: x = 2, a = -2 multiplies to 4 and returns
      // 0.25.
      long i = a.toLong();
      // whole exponents are done by repeated multiplication
      if (a.equalsDecimal(new Decimal(i))) {
        boolean b = false;
        if (a.lessThanLong(0))
          b = true;
        Decimal range = new Decimal(x);
        // Multiplies |i| - 1 more times, so range ends as x^|i|: x = 2, a = 3 passes through 2, 4
        // and 8.
        for (long ss = 1; ss < (b ? -i : i); ss++) {
          range = range.multiply(x);
        }
        if (b) {
          return ONE_DECIMAL.divide(range);
        }
        return range;
      }
      // Fractional exponents compute exp(a × ln(x)), which needs a positive base; any other base
      // gives the marker.
      if (x.greaterThanPrivate(ZERO_DECIMAL))
        return exp(a.multiply(ln(x)));
      return new Decimal(NAN);
    }
 
  }

  /**
   * Boxes one Decimal so parseObject and parseTimeObject can return a value distinct from their
   * String fallback; its static methods forward to Decimal.
   */
  public static final class DecimalWrapper {
    private Decimal value = new Decimal(0);
    public static final Decimal MAX_VALUE_CONST = Decimal.NEGATIVE_INFINITY;
    public static final Decimal MIN_VALUE_CONST = Decimal.POSITIVE_INFINITY;
    public static final Decimal NAN = Decimal.NAN;

    public DecimalWrapper(Decimal value) {
      this.value = value;
    }

    public String toString() {
      return value.toString();
    }
    public static String toPlainString(Decimal x) {
      return x.toString();
    }

    public Decimal getDecimal() {
      return value;
    }

    public static boolean isNaN(Decimal value_) {
      return Decimal.equalTo(value_, Decimal.NAN);
    }

    /**
     * Always false, so isValidDate rejects only the -93242 marker.
     */
    public static boolean isInfinite(Decimal value_) {
      return false;
    }

    /**
     * Orders by value through compareValues, so equal values at different scales compare as 0.
     */
    public int compareTo(DecimalWrapper o) {
      return value.compareValues(o.value);
    }

    public static Decimal parseDecimal(String value) {
      return new Decimal(value);
    }
  }

  private static final String longToText(long lv) {
    return Long.toString(lv);
  }

  /** Convert a date to a number of days.
   *
   * @param _date a java.util.Date
   * @param includeDate set to take the date part into account
   * @param includeTime set to take the time part into account
   */
  public static final Decimal dateToNum(Date _date, boolean includeDate, boolean includeTime) {

    // Both parts start at zero, so with both flags false the result is 0.
    Decimal daydif = ZERO_TEXT;
    Decimal timedif = ZERO_TEXT;

    // A null date prints a note to standard output and returns 0.
    if (_date == null) {
      System.out.println("date is null");
      return new Decimal(0);
    }
    // Calendar.getInstance uses the default time zone, so the fields read below are local
    // wall-clock values.
    Calendar cal = Calendar.getInstance();
    cal.setTime(_date);

            System.out.println();
    System.out.println("dateToNum Year" + cal.get(Calendar.YEAR));
  System.out.println("dateToNum MONTH" + (cal.get(Calendar.MONTH)+1));
  System.out.println("dateToNum DATE" + cal.get(Calendar.DATE));
    System.out.println("dateToNum HOUR" + cal.get(Calendar.HOUR_OF_DAY));
    System.out.println("dateToNum MINUTE" + cal.get(Calendar.MINUTE));
    System.out.println("dateToNum SECOND" + cal.get(Calendar.SECOND));
  

    // Calendar months run from 0, so 1 is added for dateFromParts, which expects 1 to 12.
    if (includeDate)
      daydif = dateFromParts(toDecimal(cal.get(Calendar.YEAR)),toDecimal(cal.get(Calendar.MONTH)+1),toDecimal(cal.get(Calendar.DATE)));

    // Milliseconds are not read, so the day fraction has whole-second resolution.
    if (includeTime)
      timedif = timeToFraction(toDecimal(cal.get(Calendar.HOUR_OF_DAY)),
                               toDecimal(cal.get(Calendar.MINUTE)),
                               toDecimal(cal.get(Calendar.SECOND)));

    return add(daydif,timedif);
  }

  /**
  * Converts a number of days to a Date.
  *
  *  @param d number of days
  *  @param includeDate true if the date is to be set
  *  @param includeTime true if the time is to be set
  */
 public static final Date numToDate(Decimal d, boolean includeDate, boolean includeTime) {
  
  // The printed month is the 0-based value Calendar receives, while dateToNum prints the 1-based
  // month.
  System.out.println();
  System.out.println("numToDate YEAR " + toInt(yearOfDate(d)));
  System.out.println("numToDate MONTH " + (toInt(monthOfDate(d)) - 1));
  System.out.println("numToDate DATE " + toInt(dayOfMonth(d)));
  System.out.println("numToDate HOUR " + toInt(hourOfDay(d)));
  System.out.println("numToDate MINUTE " + toInt(minuteOfHour(d)));
  System.out.println("numToDate SECOND " + toInt(secondOfMinute(d)));

  // Starts from the current moment; fields the flags do not select, and the milliseconds, keep the
  // values of that moment.
  Calendar cal = Calendar.getInstance();
  
  if (includeDate) {
    // Calendar is lenient by default, so an out-of-range value rolls into the next field: a serial
    // below 1 gives day 0, which becomes the last day of the previous month.
    cal.set(Calendar.YEAR, toInt(yearOfDate(d)));
    // Calendar months are 0-based, hence the -1.
    cal.set(Calendar.MONTH, (toInt(monthOfDate(d)) - 1));
    cal.set(Calendar.DATE, toInt(dayOfMonth(d)));
  }
  if (includeTime) {
    cal.set(Calendar.HOUR_OF_DAY, toInt(hourOfDay(d)));
    cal.set(Calendar.MINUTE, toInt(minuteOfHour(d)));
    cal.set(Calendar.SECOND, toInt(secondOfMinute(d)));
  }
  return cal.getTime();
}

  public static final String formatNumber(Decimal d) {
    return formatDecimal(d);
  }

  /**
   * Convert a decimal date into text. Each pattern entry selects a field;
   * entries above 31 insert a separator from DASH.
   */
  public static final String formatPattern(int[] pattern, Decimal d) {
    // The marker gives empty text. Only the whole part of d selects the date, while the hour,
    // minute and second codes read its fraction.
    if (!isValidDate(d))
      return EMPTY_TEXT;
    long days = d.toLong();
    long lv = 0;
    String ret = EMPTY_TEXT;

    for (int i = 0, length = pattern.length;i < length; i++) {
      // Codes above 31 index DASH at code - 32, so 32 is the only separator code DASH can supply.
      if (pattern[i] > 31)
        ret = new StringBuffer().append(ret).append(DASH[pattern[i]-32]).toString();
      else {
        // Codes 0, 1, 20 and 23 to 31 add nothing, and 21 and 22 add the literal "AM/PM". Codes 6
        // and 7 print the day of the month.
        switch (pattern[i]) {
          case 2 :
            ret = new StringBuffer().append(ret).append(longToText(monthFromJulian(days))).toString();
            break;
          case 3 :
            lv = monthFromJulian(days);
            if (lv < 10)
              ret = new StringBuffer().append(ret).append("0").toString();
            ret = new StringBuffer().append(ret).append(longToText(lv)).toString();
            break;
          case 4 :
            ret = new StringBuffer().append(ret).append(SHORT_MONTHS[(int)monthFromJulian(days)-1]).toString();
            break;
          case 5 :
            ret = new StringBuffer().append(ret).append(LONG_MONTHS[(int)monthFromJulian(days)-1]).toString();
            break;
          case 6 :
            ret = new StringBuffer().append(ret).append(longToText(dayFromJulian(days))).toString();
            break;
          case 7 :
            lv = dayFromJulian(days);
            if (lv < 10)
              ret = new StringBuffer().append(ret).append("0").toString();
            ret = new StringBuffer().append(ret).append(longToText(lv)).toString();
            break;
          case 8 :
            // weekdayIndex in mode 1 gives 1 to 7 for serials of 0 and above, and the -1 turns
            // that into an index 0 to 6; LONG_DAYS below is indexed the same way.
            ret = new StringBuffer().append(ret).append(SHORT_DAYS[(int)weekdayIndex(days, 1)-1]).toString();
            break;
          case 9 :
            ret = new StringBuffer().append(ret).append(LONG_DAYS[(int)weekdayIndex(days, 1)-1]).toString();
            break;
          case 10 :
            // Year modulo 100, zero-padded, so 2005 prints "05".
            lv = yearFromJulian(days)%100;
            if (lv < 10)
              ret = new StringBuffer().append(ret).append("0").toString();
            ret = new StringBuffer().append(ret).append(longToText(lv)).toString();
            break;
          case 11 :
            ret = new StringBuffer().append(ret).append(longToText(yearFromJulian(days))).toString();
            break;
          case 12 :
            ret = new StringBuffer().append(ret).append(formatDecimal(hourOfDay(d))).toString();
            break;
          case 13 :
            lv = hourOfDay(d).toLong();
            if (lv < 10)
              ret = new StringBuffer().append(ret).append("0").toString();
            ret = new StringBuffer().append(ret).append(longToText(lv)).toString();
            break;
          case 14 :
            // Twelve-hour value by remainder, so hour 12 prints 0 and hour 13 prints 1.
            ret = new StringBuffer().append(ret).append(longToText(hourOfDay(d).toLong()%12)).toString();
            break;
          case 15 :
            lv = hourOfDay(d).toLong()%12;
            if (lv < 10)
              ret = new StringBuffer().append(ret).append("0").toString();
            ret = new StringBuffer().append(ret).append(longToText(lv)).toString();
            break;
          case 16 :
            ret = new StringBuffer().append(ret).append(formatDecimal(minuteOfHour(d))).toString();
            break;
          case 17 :
            lv = minuteOfHour(d).toLong();
            if (lv < 10)
              ret = new StringBuffer().append(ret).append("0").toString();
            ret = new StringBuffer().append(ret).append(longToText(lv)).toString();
            break;
          case 18 :
            ret = new StringBuffer().append(ret).append(formatDecimal(secondOfMinute(d))).toString();
            break;
          case 19 :
            lv = secondOfMinute(d).toLong();
            if (lv < 10)
              ret = new StringBuffer().append(ret).append("0").toString();
            ret = new StringBuffer().append(ret).append(longToText(lv)).toString();
            break;
          case 21 :
          case 22 :
            ret = new StringBuffer().append(ret).append("AM/PM").toString();
            break;
          default :
            break;
        }
      }
    }
    return ret;
  }
  /**
   * Text that the Decimal constructor rejects yields the marker instead of an exception;
   * parseDecimal below behaves the same.
   */
  public static final Decimal parseSafe(String s) {
    try {
      return DecimalWrapper.parseDecimal(s);
    } catch (NumberFormatException nfe) {
      return DecimalWrapper.NAN;
    }
  }
  public static final Decimal parseDecimal(String s) {
    try {
      return DecimalWrapper.parseDecimal(s);
    } catch (NumberFormatException nfe) {
      return DecimalWrapper.NAN;
    }
  }

  /**
   * Same as parseSafe; compute feeds it the tail of a quotient such as ".17", which parses as 17 ×
   * 10^-2.
   */
  private static final Decimal parseSimple(String s) {
    try {
      return DecimalWrapper.parseDecimal(s);
    } catch (NumberFormatException nfe) {
      return DecimalWrapper.NAN;
    }
  }

  /**
   * 1-based search in first for second, starting at position from; a start of 0 or less, or no
   * match, gives the marker. Example: "." in "832.17" from 1 is found at index 3 and returned as
   * 4.
   */
  private static final Decimal indexOfFrom(String second, String first, Decimal from) {
    int fr = toInt(from);
    if (fr <= 0)
      return DecimalWrapper.NAN;
    int ret = first.indexOf(second,fr-1);
    if (ret == -1)
      return DecimalWrapper.NAN;
    return toDecimal(ret+1);
  }
  private static final Decimal indexOf(String _str1, String _str2) {
    return indexOfFrom(_str1,_str2,ONE_TEXT);
  }
  private static final Decimal lengthOf(String s) {
    return toDecimal(s.length());
  }

  /**
   * Last n characters, or the whole string when n is at least its length. compute passes length -
   * (dot position - 1), so for "832.17" n is 6 - 3 = 3 and the result is ".17".
   */
  private static final String lastChars(String s, Decimal n) {
    int length = s.length();
    return s.substring(Math.max(0,length-toInt(n)) , length);
  }
  private static final Decimal remainderDiv(Decimal _num1, Decimal _num2) {
    return floorMod(_num1,_num2);
  }
  
  private static final boolean isValidDate(Decimal j) {
    return !DecimalWrapper.isInfinite(j) && !DecimalWrapper.isNaN(j);
  }
  /**
   * Formatting support for numbers.
   *
   * @param _d a Decimal number
   */
  private static final String formatDecimal(Decimal _d) {
    // Prints as Decimal.toString does, with "NaN" for the marker.
    String text = DecimalWrapper.toPlainString(_d);

    // if there is a decimal point, remove the trailing zero's
    if (text.indexOf(DOT) != -1)
      for (int i = text.length()-1; i >= 0; i--)
        if (text.charAt(i) != '0') {
          // Cuts after the last non-'0' character; if that is the dot, the check below drops it
          // too. Example: "100.00" becomes "100." and then "100", while "100" without a dot is
          // left alone and keeps its zeros.
          text = text.substring(0,i+1);
          break;
        }

    // remove trailing DOT if needed
    if (text.endsWith("."))
      return text.substring(0,text.length()-1);

    return text;
  }

  /**
   * Parses a date with optional time; returns ONE_TEXT if the result is invalid.
   *
   * @param text a String
   */
  public static final Decimal parseBasic(String text) {
    // Mode 3, date plus time; a failed parse is replaced by ONE_TEXT, serial 1.
    Decimal ret = parseFlexible(text,3);

    if (DecimalWrapper.isNaN(ret))
      return ONE_TEXT;
    return ret;
  }

  /**
   * Empty text comes back as the same String, unparseable text also comes back as text, and only a
   * successful parse is boxed in a DecimalWrapper, so callers can tell the cases apart by type.
   */
  public static final Object parseObject(String text) {
    if (text.compareTo(EMPTY_TEXT) == 0)
      return text;
    Decimal ret = parseFlexible(text,3);

    if (DecimalWrapper.isNaN(ret))
      return text;
    return new DecimalWrapper(ret);
  }

  /**
   * Parses the time of day only; returns ZERO_TEXT if the result is invalid.
   *
   * @param text a String
   */
  public static final Decimal parseTime(String text) {
    // Mode 2, time only; a failed parse gives 0, the start of the day.
    Decimal ret = parseFlexible(text,2);

    if (DecimalWrapper.isNaN(ret))
      return ZERO_TEXT;
    return ret;
  }

  /**
   * Time-only counterpart of parseObject, with the same String fallbacks.
   */
  public static final Object parseTimeObject(String text) {
    if (text.compareTo(EMPTY_TEXT) == 0)
      return text;
    Decimal ret = parseFlexible(text,2);

    if (DecimalWrapper.isNaN(ret))
      return text;
    return new DecimalWrapper(ret);
  }

  /**
   * Parses "year month day", "day month year", "month year" and
   * "hour:minute:second" token sequences.
   * Mode 1 returns the date, 2 the time of day, 3 both added together.
   *
   * @param text a String
   * @param mode which part to return
   */
  private static final Decimal parseFlexible(String text, int mode) {
    // Fields start at 1900-01-01 00:00:00. Running out of tokens stops parsing and keeps the fields
    // read so far; a token that is not a number gives the marker.
    long year = 1900;
    long month = 1;
    long day = 1;
    long hour = 0;
    long minute = 0;
    long second = 0;
    int index = 0;
    long l = 0;
    boolean ok = false;

    // split into tokens of digits, colons or letters
    String tokens[] = splitTokens(text);
    int numTokens = 0;
    // For empty text numTokens stays 0 and the call returns the marker just below.
    if (text.length() > 0)
      numTokens = tokens.length;

    // parse the tokens
    int state = 0;
    try {
      if (numTokens < 1)
        return DecimalWrapper.NAN;

      // a colon as second token means the text starts with a time
      state = 1;
      // Example: "12:30" splits into "12", ":", "30", so parsing begins in the time state.
      if (numTokens > 1 && tokens[1].compareTo(":") == 0)
        state = 2;

      while (state > 0 && index < numTokens) {
        switch (state) {

        case 1: // date part
          // Letters reach parseLong here and throw NumberFormatException, so a month name gives
          // the marker.
          l = Long.parseLong(tokens[index]);

          // A number followed by ":" is an hour, and index is not advanced, so case 2 reparses
          // that token. With a single token, tokens[index+1] is out of range and the catch ends
          // parsing with the defaults.
          if (tokens[index+1].compareTo(":") == 0) {
            state = 2;
          } else if (l > YEAR_1899.toLong()) {
            year = l;
            index++;
            month = Long.parseLong(tokens[index++]);
            day = Long.parseLong(tokens[index++]);
            state = 3;
          } else if (l < THIRTY_TWO.toLong()) {
            day = l;
            index++;
            l = Long.parseLong(tokens[index++]);
            if (l > YEAR_1899.toLong()) {
              year = l;
              month = day;
              day = 1;
            } else {
              month = l;
              year = Long.parseLong(tokens[index++]);
              if (year < THIRTY.toLong())
                year += 2000;
            }
            state = 3;
          } else
            return DecimalWrapper.NAN;

          break;

        case 2: // time at the start of the text
        case 3: // time after a date; only one time is allowed
          if (state == 3) {
            if (ok)
              return DecimalWrapper.NAN;
          }
          ok = true;

          // Reads the hour, then ":" and a minute, then an optional ":" and second. A token after
          // the hour that is not ":" is consumed and skipped, leaving minute and second at 0.
          hour = Long.parseLong(tokens[index++]);

          if (tokens[index++].compareTo(":") == 0) {

            minute = Long.parseLong(tokens[index++]);

            if (tokens[index].compareTo(":") == 0) {
              index++;
              second = Long.parseLong(tokens[index++]);
            }
          }

          // Returns to the date state, so a date may follow a time; a second time after that date
          // is refused through ok.
          state = 1;
          break;

        default :
          break;
        }
      }
    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
    } catch (java.lang.NumberFormatException nfe) {
      return DecimalWrapper.NAN;
    }

    // A parse that runs out of tokens still reaches this switch and returns a value. In mode 3,
    // the date serial and the day fraction are added.
    switch (mode) {
    case 1:
      return new Decimal(julianFromParts(year,month,day));
    case 2:
      // Example: "12:30" gives (12 × 3600 + 30 × 60) / 86400 = 45000 / 86400, about 0.5208.
      return timeToFraction(new Decimal(hour), new Decimal(minute), new Decimal(second));
    case 3:
      return add(new Decimal(julianFromParts(year,month,day)),
                                    timeToFraction(new Decimal(hour), new Decimal(minute), new Decimal(second)));
    default:
      return DecimalWrapper.NAN;
    }

  }


  /**
   * Subtracting 2415020 makes julianDay(1900, 1, 1) = 2415021 serial 1. Years below 1900 get 1900
   * added first, so 99 means 1999 and 0 means 1900.
   */
  public static final long julianFromParts(long year_, long month_, long day_) {
    if (year_ < 1900) year_ += 1900;
    long berror = julianDay(year_,month_,day_) - 2415020;
    // Serials above 59 move up by one, so 60 is never produced. monthFromJulian, dayFromJulian and
    // yearFromJulian step inputs above 60 back down, so 60 and 61 read back as the same date.
    if (berror > 59) berror++;
    return berror;
  }

  /**
   * Return the date given three numerical parameters
   *
   * @param _year_ year (e.g. 1900)
   * @param _month_ month (e.g. 1)
   * @param _day_ day (e.g. 31)
   *
   */
  public static final Decimal dateFromParts(Decimal _year_, Decimal _month_, Decimal _day_) {
    // The marker in any part gives the marker; each part is then truncated toward zero by toLong,
    // so 3.7 counts as 3.
    if (!isValidDate(_day_) ||
        !isValidDate(_month_) ||
        !isValidDate(_year_))
      return DecimalWrapper.NAN;
    long day_ = _day_.toLong();
    long month_ = _month_.toLong();
    long year_ = _year_.toLong();

    // Same 1900 offset as julianFromParts; a year above 9999 after it gives the marker.
    if (year_ < 1900) year_ += 1900;
    if (year_ > 9999) return DecimalWrapper.NAN;
    // normalize month/year
    if (month_ > 0) {
      // Months above 12 carry into the year, so 13 becomes January of the next year. Month 0 and
      // negative months borrow: 0 gives add = 1 and month 12, -1 month 11 of the previous year.
      year_ += (month_ - 1)/12;
      month_ = (month_-1)%12 + 1;
    } else {
      long add = 1+(-month_)/12;
      year_ -= add;
      month_ += add*12;
    }
    // The day is not normalised: julianDay adds it linearly, so day 32 of month 1 gives the same
    // count as day 1 of month 2 (0 + 32 against 31 + 1), and day 0 lands on the last day of the
    // previous month.
    long berror = julianDay(year_,month_,day_) - 2415020;
    if (berror > 59) berror++;
    return new Decimal(berror);
  }

  private static final Decimal dayOfMonth(Decimal _date) {
    if (!isValidDate(_date))
      return DecimalWrapper.NAN;
    return new Decimal(dayFromJulian(_date.toLong()));
  }
  
  /**
   * Rounds the day fraction to whole seconds before dividing, because divide truncates and 45000 /
   * 86400 times 86400 can come back just under 45000; adding 0.5 and flooring restores 45000, and
   * floor(45000 / 3600) gives hour 12.
   */
  private static final Decimal hourOfDay(Decimal s) {
    if (!isValidDate(s))
      return DecimalWrapper.NAN;
    return Decimal.floor(divide(Decimal.floor(add(multiply(subtract(s,Decimal.floor(s)), SECONDS_PER_DAY), HALF_TEXT)), SECONDS_PER_HOUR));
  }
  /**
   * Same rounded seconds; floor(seconds / 60) mod 60 is the minute, so 45000 seconds gives 750 mod
   * 60 = 30.
   */
  private static final Decimal minuteOfHour(Decimal s) {
    if (!isValidDate(s))
      return DecimalWrapper.NAN;
    return floorMod(Decimal.floor(divide(Decimal.floor(add(multiply(subtract(s,Decimal.floor(s)), SECONDS_PER_DAY), HALF_TEXT)), SIXTY_TEXT)), SIXTY_TEXT);
  }
  
  private static final Decimal monthOfDate(Decimal _date) {
    if (!isValidDate(_date))
      return DecimalWrapper.NAN;
    return new Decimal(monthFromJulian(_date.toLong()));
  }
  /**
   * Rounded seconds mod 60, so 45000 gives 0.
   */
  private static final Decimal secondOfMinute(Decimal _date) {
    if (!isValidDate(_date))
      return DecimalWrapper.NAN;
    return floorMod(Decimal.floor(add(multiply(subtract(_date,Decimal.floor(_date)), SECONDS_PER_DAY), HALF_TEXT)),
                    SIXTY_TEXT);
  }
  /**
   * Total seconds s + 60m + 3600h are wrapped into one day by floorMod before dividing, so
   * 25:00:00 gives 90000 mod 86400 = 3600, that is 1/24, and a negative total wraps up into the
   * day.
   */
  private static final Decimal timeToFraction(Decimal hour_, Decimal minute_, Decimal second_) {
    if (!isValidDate(second_) ||
        !isValidDate(minute_) ||
        !isValidDate(hour_))
      return DecimalWrapper.NAN;

    return divide(floorMod(add(add(second_, multiply(minute_, SIXTY_TEXT)), multiply(hour_, SECONDS_PER_HOUR)),
                                         SECONDS_PER_DAY), SECONDS_PER_DAY);
  }

  /**
   * Local date from the system clock passed to dateFromParts with a 1-based month; with no time
   * part the result is a whole serial.
   */
  private static final Decimal today() {
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    return dateFromParts(toDecimal(cal.get(Calendar.YEAR)),toDecimal(cal.get(Calendar.MONTH)+1),toDecimal(cal.get(Calendar.DATE)));
  }

  /**
   * Return the date's day of week
   *
   * @param date a Decimal number representing a date
   * @param dayOfWeek a Decimal number (1-3) selecting the numbering of the week days
   */
  private static final Decimal weekdayOf(Decimal date, Decimal dayOfWeek) {
    // dayOfWeek selects weekdayIndex's numbering and must lie between 1 and 3; a fractional value
    // in that range is truncated, so 2.5 acts as 2.
    if (!isValidDate(dayOfWeek) ||
        !isValidDate(date) )
      return DecimalWrapper.NAN;
    if (Decimal.lessThan(dayOfWeek, ONE_TEXT) ||
        Decimal.greaterThan(dayOfWeek, THREE_TEXT))
      return DecimalWrapper.NAN;

    return new Decimal(weekdayIndex(date.toLong(),dayOfWeek.toLong()));
  }
  
  
  private static final Decimal yearOfDate(Decimal _date) {
    if (!isValidDate(_date))
      return DecimalWrapper.NAN;
    return new Decimal(yearFromJulian(_date.toLong()));
  }

  /**
   * Gregorian rule: divisible by 4, except centuries not divisible by 400, so 1900 is not a leap
   * year and 2000 is.
   */
  public static final boolean isLeapYear(long year_) {
    return ( year_ % 4L == 0L &&
               (year_ % 100L != 0L ||
                year_ % 400L == 0L) );
  }
  /**
   * Counts days before the year from year 1, then days before the month as (367m - 362) / 12,
   * which treats February as 30 days; the -1 or -2 after February corrects that. Example: March
   * gives 739 / 12 = 61, minus 2 in a common year is 59, the days of January and February.
   */
  public static final long julianDay(long year, long month, long day) {
    return JULIAN_EPOCH +
      365L * (year-1) + (year-1)/4 - (year-1)/100 + (year-1)/400 +
      ( ( 367L * month - 362L) / 12L
        + (month<=2L?0:(isLeapYear(year)? -1L: -2L))
        + (day) );
  }
  /**
   * Remainder with the sign of a, the same as Java's %: -7 and 3 give -7 - 3 × -2 = -1.
   */
  public static final long truncatedMod(long a, long b) {
    return a - b*(a/b);
  }
  /**
   * Inverse of julianDay: g counts days from the start of year 1 and is split into 400-year blocks
   * of 146097 days, centuries of 36524, 4-year blocks of 1461 and years of 365.
   */
  public static final long[] gregorianFromJulian(long n) {
    long g = n - JULIAN_EPOCH - 1;
    long n400 = g / 146097;
    long d400 = truncatedMod(g, 146097);
    long n100 = d400 / 36524;
    long d100 = truncatedMod(d400, 36524);
    long n4 = d100 / 1461;
    long n1 = truncatedMod(d100, 1461) / 365;
    long y = n400*400 + n100*100 + n4*4 + n1;
    // An n100 or n1 of 4 marks the last day of a block, which belongs to the year already counted;
    // otherwise the count of whole years is raised by one. Example: julianDay(1900, 1, 1) gives g
    // = 693595, so n400 = 4, n100 = 2, n4 = 24, n1 = 3 and y = 1899 + 1 = 1900.
    if (n100 != 4 && n1 != 4)
      y++;
    // Month from the day of the year, shifted by 1 or 2 after February to match julianDay's 30-day
    // February, then scaled by 12 / 367. Example: day 0 of the year gives 373 / 367 = 1, and day
    // 59 of a common year gives (61 × 12 + 373) / 367 = 3.
    long m = ((n - julianDay(y,1,1) + (n < julianDay(y,3,1) ? 0 : (isLeapYear(y) ? 1L : 2L)))*12+373)/367;
    long d = n - julianDay(y,m,1) + 1;
    return new long[] { y, m, d };
  }
  /**
   * Pass 1 counts the tokens and pass 2 fills an array of that size, so both passes must branch
   * identically or pass 2 writes past the end. Digit runs and letter runs are split apart, ":" is
   * a token of its own, and any other character only ends a run. lastWasSeparator is 0 outside a
   * run, 1 in a letter run and 2 in a digit run.
   */
  private static final String[] splitTokens(String aString) {
    String ret[] = null;
    int start = 0, lastWasSeparator = 0, numTokens = 0;
    for (int pass = 1;pass <= 2; pass++) {
      // Both passes restart the scan; pass 2 sizes ret from the count left by pass 1, then counts
      // again from zero as it fills.
      start = 0; lastWasSeparator = 0;
      if (pass == 2) {
        ret = new String[numTokens];
        numTokens = 0;
      }
      // the first pass counts the tokens, the second fills the array
      for (int i = 0,length=aString.length();i < length; i++) {
        if (isLetter(aString.charAt(i)) == true) {
          switch (lastWasSeparator) {
          case 0:
            start = i;
            lastWasSeparator = 1;
            break;
          case 1:
            break;
          case 2:
            if (pass == 2)
              ret[numTokens] = aString.substring(start, i);
            numTokens ++;
            start = i;
            lastWasSeparator = 2;
            break;
          }
        } else if (Character.isDigit(aString.charAt(i)) == true) {
          switch (lastWasSeparator) {

          case 0:
            start = i;
            lastWasSeparator = 2;
            break;
          case 1:
            if (pass == 2)
              ret[numTokens] = aString.substring(start, i);
            numTokens ++;
            start = i;
            lastWasSeparator = 1;
            break;
          case 2:
            break;
          }
        } else if (':' == aString.charAt(i)) {

          switch (lastWasSeparator) {

          // A ":" with no open run becomes a token by itself.
          case 0:
            if (pass == 2)
              ret[numTokens] = aString.substring(i, i+1);
            numTokens ++;
            break;
          case 1:
          // A ":" ends the open run, emits it and then itself, so "12:30" gives "12", ":", "30".
          case 2:
            if (pass == 2)
              ret[numTokens] = aString.substring(start, i);
            numTokens ++;
            if (pass == 2)
              ret[numTokens] = aString.substring(i, i+1);
            numTokens ++;
            lastWasSeparator = 0;
            start = i+1;
            break;
          }
        } else {

          switch (lastWasSeparator) {

          case 0:
            break;
          // Any other character, such as a space, '-' or '/', closes the open run without becoming
          // a token, so "5 6" and "5-6" split alike.
          case 1:
          case 2:
            if (pass == 2)
              ret[numTokens] = aString.substring(start, i);
            numTokens ++;
            lastWasSeparator = 0;
            break;
          }
        }
      }
      // A run still open at the end is added.
      if (lastWasSeparator != 0) {
        if (pass == 2)
          ret[numTokens] = aString.substring(start,aString.length());
        numTokens++;
      }
    }
    return ret;
  }

  /**
   * Serials below 1 give month 1, while dayFromJulian gives day 0 and yearFromJulian 1900 for
   * them. Otherwise 2415020 is added back to reach the julianDay count before the inverse.
   */
  private static final long monthFromJulian(long n) {
    if (n < 1)
      return 1;
    else if (n > 60)
      n--;
    long[] ret = gregorianFromJulian(n+2415020);
    return ret[1];
  }
  private static final long dayFromJulian(long n) {
    if (n < 1)
      return 0;
    else if (n > 60)
      n--;
    long[] ret = gregorianFromJulian(n+2415020);
    return ret[2];
  }
  
  private static final long yearFromJulian(long n) {
    if (n < 1)
      return 1900;
    else if (n > 60)
      n--;
    long[] ret = gregorianFromJulian(n+2415020);
    return ret[0];
  }

  /**
   * num = (serial + 6) % 7 puts serial 1 at 0. Mode 1 returns num + 1, mode 2 shifts by six days
   * and returns 1 to 7, and any other mode returns 0 to 6. Example: serial 9 gives num 1, so mode
   * 1 returns 2, mode 2 returns 1 and mode 3 returns 0.
   */
  private static final long weekdayIndex(long num, long wkd) {
    num = (num+6)%7;
    switch ((int)wkd) {
    case 1:
      return num+1;
    case 2:
      return ((num+6)%7)+1;
    default:
      return (num+6)%7;
    }
  }

}
