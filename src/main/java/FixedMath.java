/**
 * Signed fixed-point arithmetic in a long with 24 fraction bits, so 1.0 is 1<<24; toInt rounds
 * half away from zero through roundAdjust, and divide returns a fixed-point quotient.
 */
public abstract class FixedMath {

  private static int SHIFT = 24;
  private static long ONE = 1 << SHIFT;
  private static long FRACTION_MASK = ONE - 1;

  private static long PI = 0x03243F6AL;

  private static long COEFFICIENTS[] = {
    0x01000000,
    45605201L,
    123967790L,
    336979391L,
    916004956L
  };

  public static long toInt(long value) {
    if (value < 0)
      return -(roundAdjust(-value,0)>>SHIFT);
    else
      return roundAdjust(value,0)>>SHIFT;
  }

  public static long toFixed(long value) {
    return value << SHIFT;
  }

  // adds one half, so that the following shift rounds instead of truncating
  private static long roundAdjust(long n,int places) {
	long rounder = 5;
    rounder <<= SHIFT;
    // (5<<24)/(10<<24) takes divide's whole-divisor path and gives 1<<23, which is one half.
    rounder = divide(rounder, 10L<<SHIFT);
    if (n < 0)
      rounder = -rounder;
    return n + rounder;
  }

  public static long divide(long a, long b) {
    boolean shouldNegate = false;
    int shift = SHIFT;

    if (b == ONE)
      return a;

    // A divisor with no fraction bits is divided by its whole part, which keeps the 24-bit scale;
    // a zero divisor throws ArithmeticException here.
    if ((b & FRACTION_MASK) == 0)
      return a / (b >> shift);

    if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
      shouldNegate = true;
    }

    if (a < 0)
      a = -a;
    if (b < 0)
      b = -b;

    // scale both operands down until the shifted dividend cannot overflow
    while ((a < b ? b : a) >= (1L << (63 - shift))) {
      a >>= 1;
      b >>= 1;
      shift--;
    }

    // The quotient comes out scaled by 2^shift and is shifted back to 24 bits. For example,
    // 3.0/1.5 is (3<<48)/(3<<23) = 1<<25, which is 2.0.
    a = (a << shift) / b;
    a <<= SHIFT - shift;

    if (shouldNegate) {
      a = -a;
    }

    return a;
  }
}
