/*
 * Declares DatabaseBackup, a public class with no fields or methods.
 */
package net.evvemex.ima.types;

public class DatabaseBackup {

}
