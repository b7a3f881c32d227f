package gps.tracker;

/**
 * The callback for an asynchronous FileIO operation. These values
 * identify whether the operation has been successful or not.
 */
public interface FileIOListener {

    /**
     * These match FileIO's codes. FileIO can also report STATE_CONTENT_NULL (4).
     */
    public static final int STATE_OK = 0, STATE_PROBLEM = 1, STATE_NOT_READY = 2, STATE_FILENAME_NULL = 3;

    void fileRead(int status, byte[] content);

    void fileWritten(int status);

    void fileAppended(int status);
    
}
