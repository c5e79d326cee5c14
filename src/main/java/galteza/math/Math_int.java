package galteza.math;

public class Math_int {

	/**
	 * @return {@code n ^ exp} the exp'th power of n.
	 */
	public static int pow_int(int n, int exp) {
		return pow(n, exp);
	}

	/**
	 * @return {@code n ^ exp} the exp'th power of n.
	 */
	public static int pow(int n, int exp) {
		switch (n) {
		case 0:
			return (exp == 0) ? 1 : 0;
		case 1:
			return 1;
		case -1:
			return (exp & 1) == 0 ? 1 : -1;
		case 2:
			// Java masks int shift counts to 5 bits, so exponents of 32 or more return 0, which is
			// 2^exp modulo 2^32.
			return exp < Integer.SIZE ? 1 << exp : 0;
		case -2:
			return exp < Integer.SIZE ? ((exp & 1) == 0 ? 1 << exp : -(1 << exp)) : 0;
		default: {
			// Square and multiply: 3^5 gives r=3, n=9, then n=81, and returns 81*3=243.
			// Overflowing products wrap.
			int r = 1;
			while (true) {
				switch (exp) {
				case 0:
					return r;
				case 1:
					return n * r;
				default: {
					r *= ((exp & 1) == 0) ? 1 : n;
					n *= n;
					exp >>= 1;
				}
				}
			}
		}
		}
	}
}
