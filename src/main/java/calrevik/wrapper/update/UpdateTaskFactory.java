package calrevik.wrapper.update;

import calrevik.adapter.definition.BackendConfig;

/**
 * Describes a factory dedicated to the creation of wrapper update tasks.
 */

public interface UpdateTaskFactory {

    /**
     * Creates and returns a new instance of Task, from the specified settings.
     */

    public UpdateTask createTask(String backendNames[], BackendConfig configs[], boolean enableErrorLog, String baseDir, PairListener listener, UpdateManager manager, ValueHolder settings);
}
