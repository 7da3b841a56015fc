package calrevik.util;

/**
 * A piece of work run on an event, e.g. by ServerConfig when the wrappers
 * are reloaded.
 */
public interface Job {

  void execute();
}
