/*
 * Checked exception for PGP failures, carrying a message and optionally the exception that caused
 * it.
 */
package fad.pgp;

/**
 * PGP object exception
 */

public class PGP_error extends Exception {
/////////////////////////////////////////////////////////////////
//  Methoden
/////////////////////////////////////////////////////////////////

public PGP_error(String message, Throwable e) {
	super(message, e);
  }

/**
 * Used where failure is detected without an underlying exception, such as an empty result.
 */
public PGP_error(String message) {
	super(message);
  }
}
