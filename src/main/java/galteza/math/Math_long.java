package galteza.math;

public class Math_long {

	/**
	 * @return {@code n ^ exp} the exp'th power of n.
	 */
	public static long pow_long(long n, int exp) {
		return pow(n, exp);
	}

	/**
	 * @return {@code n ^ exp} the exp'th power of n.
	 */
	public static long pow(long n, int exp) {
		// values outside the int range go to the general case instead of being truncated
		switch (n == (int) n ? (int) n : Integer.MAX_VALUE) {
		case 0:
			return (exp == 0) ? 1 : 0;
		case 1:
			return 1;
		case -1:
			return (exp & 1) == 0 ? 1 : -1;
		case 2:
			// Long shift counts are masked to 6 bits, so exponents of 64 or more return 0, which
			// is 2^exp modulo 2^64.
			return exp < Long.SIZE ? 1L << exp : 0;
		case -2:
			return exp < Long.SIZE ? ((exp & 1) == 0 ? 1L << exp : -(1L << exp)) : 0;
		// loops the exponent for a constant n
		default: {
			long r = 1;
			while (true) {
				switch (exp) {
				case 0:
					return r;
				case 1:
					return n * r;
				default:
					// The result takes n only for odd bits of exp. For example, 3^5 gives r=3,
					// n=9, then n=81, and returns 243. Overflowing products wrap.
					r *= ((exp & 1) == 0) ? 1 : n;
					n *= n;
					exp >>= 1;
				}
			}
		}
		}
	}
}
