/*
 * Describes the outcome of WrapperRunner.get: the received object's mime type, size and metadata,
 * and an error code from these constants. ERROR_NONE means no retrieval error was reported.
 */
package calrevik.adapter.tool;

import calrevik.data.Attribute;

public interface WrapperRunnerGetStatus {
    public static final int ERROR_NONE = 1;
    public static final int ERROR_UNREACHABLE = 2;
    public static final int ERROR_LOGINFAILED = 3;
    public static final int ERROR_EXPIRY = 4;
    public static final int ERROR_ADAPTER = 5;
    public static final int ERROR_UNKNOWN = 6;

    public String getMimeType();

    public int getSize();

    public Attribute[] getMetadata();

    public int getError();
}
