package calrevik.wrapper.update;

import calrevik.adapter.definition.BackendConfig;

/**
 * The update task factory used by default by an update manager to create
 * backend update tasks.
 */

public class DefaultUpdateTaskFactory implements UpdateTaskFactory {

    /**
     * Creates a new instance of a BackendUpdateTask with the specified
     * settings.
     */

    public UpdateTask createTask(String backendNames[], BackendConfig configs[], boolean enableErrorLog, String baseDir, PairListener listener, UpdateManager manager, ValueHolder settings) {
	// Arguments pass through unchanged; the manager passes itself so the task can call
	// removeTask() once it finishes its backends.
	return new BackendUpdateTask(backendNames, configs, enableErrorLog, baseDir, listener,
				     manager, settings);
    }
}
