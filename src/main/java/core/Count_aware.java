/*
 * Declares one accessor reporting how many items an implementor has.
 */
package core;

public interface Count_aware {

	int count();

}
