package calrevik.server.control;

/**
 * Receives progress updates of an operation.
 */
public interface ProgressListener {

	/**
	 * Bounds and current value are floats, so fractional progress can be reported.
	 */
	void setLowerBound(float min);

	void setUpperBound(float max);

	void setCurrent(float value);
}
