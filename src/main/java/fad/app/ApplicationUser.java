package fad.app;

/**
 * Marks the user the application runs for (see Application_advisor.getCurrentUser).
 */
public interface ApplicationUser {
}
