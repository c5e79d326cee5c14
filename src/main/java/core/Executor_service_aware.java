/*
 * Declares a get/set pair for the ExecutorService an implementor holds.
 */
package core;

import java.util.concurrent.ExecutorService;

public interface Executor_service_aware {

	ExecutorService executor_service();

	void executor_service (final ExecutorService new_value);

}
