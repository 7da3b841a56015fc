/*
 * Receives an embedded object from a wrapper during WrapperRunner.get and is also the status
 * returned to the caller. When the wrapper asks for a stream, it records the mime type, size and
 * metadata and hands back the caller's output stream. A reported failure becomes one of the status
 * error codes; the code starts at ERROR_NONE.
 */
package calrevik.adapter.tool;

import java.io.OutputStream;

import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.serverapi.embedded.EmbeddedException;
import calrevik.adapter.serverapi.embedded.EmbeddedObjectReceiver;
import calrevik.data.Attribute;

class WrapperRunnerEmbeddedObjectReceiver implements EmbeddedObjectReceiver, WrapperRunnerGetStatus {
    private OutputStream outputStream;
    private String mimeType;
    private int size;
    private Attribute[] metadata;
    private int error;

    public WrapperRunnerEmbeddedObjectReceiver(OutputStream outputStream) {
        super();
        this.outputStream = outputStream;
        this.error = ERROR_NONE;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public int getSize() {
        return this.size;
    }

    public Attribute[] getMetadata() {
        return this.metadata;
    }

    public int getError() {
        return this.error;
    }

    /**
     * Every call returns the stream given to the constructor. Values from the latest call replace
     * earlier ones.
     */
    public OutputStream getOutputStream(String mimeType, int size, Attribute[] metadata) throws EmbeddedException {
        this.mimeType = mimeType;
        this.size = size;
        this.metadata = metadata;
        return outputStream;
    }

    // maps the adapter exception id to a WrapperRunnerGetStatus error code
    public void retrievalError(AdapterException e) {
        // For example, id 2 becomes ERROR_LOGINFAILED and id 4 becomes ERROR_UNREACHABLE. Any id
        // not listed, such as 3 or 8, becomes ERROR_UNKNOWN.
        switch (e.getId()) {
            case 1:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
                error = ERROR_ADAPTER;
                break;
            case 2:
                error = ERROR_LOGINFAILED;
                break;
            case 4:
                error = ERROR_UNREACHABLE;
                break;
            case 9:
                error = ERROR_EXPIRY;
                break;
            default:
                error = ERROR_UNKNOWN;
                break;
        }
    }
}
