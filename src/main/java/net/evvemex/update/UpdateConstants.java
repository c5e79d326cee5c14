/*
 * Shared string keys: two message names that CheckForUpdatesItem fires to report the result of a
 * check, followed by page identifiers. Comparisons use the string values rather than the constant
 * names, and CHOOSE_UPDATE_TYPE_PAGE's value differs from its name.
 */
package net.evvemex.update;

public interface UpdateConstants {
  public final static String NO_UPDATES_AVAILABLE_MESSAGE = "NO_UPDATES_AVAILABLE";
  public final static String UPDATES_AVAILABLE_MESSAGE = "UPDATES_AVAILABLE_MESSAGE";

  public final static String CHOOSE_UPDATE_TYPE_PAGE = "CHOOSE_INSTALLATION_TYPE_PAGE";
  public final static String UPDATE_EXECUTED_PAGE = "UPDATE_EXECUTED_PAGE";
  public final static String UPDATES_DOWNLOADED_PAGE = "UPDATES_DOWNLOADED_PAGE";
  public final static String CHOOSE_UPDATE_PAGE = "CHOOSE_UPDATE_PAGE";
  public final static String CHECK_UPDATE_PAGE = "CHECK_UPDATE_PAGE";
  public final static String UPDATE_CONFIRMATION_PAGE = "UPDATE_CONFIRMATION_PAGE";
  public final static String DOWNLOAD_UPDATES_PAGE = "DOWNLOAD_UPDATES_PAGE";
  public final static String NO_UPDATES_FOUND_PAGE = "NO_UPDATES_FOUND_PAGE";
  public final static String ERROR_PAGE = "ERROR_PAGE";
  public final static String UPDATE_DOWNLOADED_PAGE = "UPDATE_DOWNLOADED_PAGE";
  public final static String EXECUTE_UPDATES_PAGE = "EXECUTE_UPDATES_PAGE";
}
