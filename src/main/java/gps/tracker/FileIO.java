package gps.tracker;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Implementation of high level file system operations: read, write and append.
 *
 * In each case (except for mkdir, create and exists) these operations are implemented asynchronously,
 * making the isuuing-thread free for other work. The caller is notified about
 * completion or failure of the task using the provided callback listener
 * object.
 */
public class FileIO implements Runnable
{
    /**
     * The codes 0 to 3 must stay equal to those in FileIOListener; STATE_CONTENT_NULL exists only
     * here.
     */
    public static final int STATE_OK=0, STATE_PROBLEM=1, STATE_NOT_READY=2, STATE_FILENAME_NULL=3, STATE_CONTENT_NULL=4;
    static final int OPERATION_NOP=0, OPERATION_READ=1, OPERATION_WRITE=2, OPERATION_APPEND=3;

    /**
     * Busy flag: read, write and append reject new requests with STATE_NOT_READY while this is not
     * NOP. Only close() resets it.
     */
    int operation=OPERATION_NOP;

    /**
     * Shared by every operation, including the synchronous mkdir, create and exists.
     */
    FileConnection fc;
    InputStream is;
    OutputStream os;
    String filename;
    byte[] content;
    
    FileIOListener listener;

    /**
     * Create a FileIO object that will report the completed (failed) operations 
     * with an provided callback listener.
     *
     * @param listener If an in progress operation is finished or failed this
     *     listener will receive a callback.
     */
    public FileIO(FileIOListener listener) {
        this.listener=listener;
    }

    /**
     * Create a directory with a given path
     * 
     */
    public int mkdir(String filename) {
        if (filename==null) return STATE_FILENAME_NULL;
        
        try {
            fc = (FileConnection)Connector.open("file://"+filename, Connector.WRITE);
            fc.mkdir();
            return STATE_OK;
        } catch (Exception ex) {
            System.out.println("FileIO.mkdir: "+ex);
        } finally {
            closeConnection();
        }
        return STATE_PROBLEM;
    }
    
    /**
     * Create an empty file with a given path
     *
     */
    public int create(String filename) {
        if (filename==null) return STATE_FILENAME_NULL;
        
        try {
            fc = (FileConnection)Connector.open("file://"+filename, Connector.WRITE);
            fc.create();
            return STATE_OK;
        } catch (Exception ex) {
            System.out.println("FileIO.create: "+ex);
        } finally {
            closeConnection();
        }
        return STATE_PROBLEM;
    }
    
    /**
     * Checks whether a file exists, or not.
     * 
     * @return returns STATE_OK if file exists. If the file doesn't exist 
     * then STATE_PROBLEM is returned.
     */
    public int exists(String filename) {
        
        if (filename==null) return STATE_FILENAME_NULL;
        
        try {
            fc = (FileConnection)Connector.open("file://"+filename, Connector.READ);
            boolean exists=fc.exists();
            // STATE_PROBLEM also comes back when opening fails, so it does not prove the file is
            // absent.
            if(exists) return STATE_OK; else return STATE_PROBLEM;
        } catch (Exception ex) {
            System.out.println("FileIO.exists: "+ex);
        } finally {
            closeConnection();
        }
        return STATE_PROBLEM;
    }

    /**
     * Read a given file. This method will not block the thread. The contents
     * of the file will be sent to the callback once it is successfuly read.
     * To avoid abandoning the operation several things need to happen in order
     * for the callback to be issued:
     *  1. This object has to not be busy with any other I/O operation
     *  2. The filename has to be defined
     *  3. The file has to exist already
     *  4. The file has to be readable
     * <br/>
     * If any of the above conditions is not satisfied then the callback will be
     * issued, but with a less satisfying result.
      * @param filename
     */
    public void read(String filename) {
        // Rejections call the listener synchronously on the caller's thread. Results of a started
        // operation arrive on the worker thread.
        if (operation!=OPERATION_NOP) {
            listener.fileRead(STATE_NOT_READY, null);
            return;
        }
        
        // On null no thread is started and operation stays NOP.
        this.filename=filename;
        if (this.filename==null) {
            listener.fileRead(STATE_FILENAME_NULL, null);
        } else {
            start(OPERATION_READ);
        }
    }

    /**
     * Replace the contents of a given file. This method will not block the thread.
     * The callback will be notified when the write is successful. In case of any
     * problems, the callback will be informed as well.
     * <br/>
     * In order for the contents to be replaced without delay the following conditions
     * need to hold:
     *   1. This object has to not be busy with any other I/O operation
     *   2. The filename and content should be not null
     * <br/>
     * If any of the above conditions are not satisfied, the callback will be informed.
     *
     * @param filename
     * @param content
     */
    public void write(String filename, byte[] content) {
        if (operation!=OPERATION_NOP) {
            listener.fileWritten(STATE_NOT_READY);
            return;
        }
        this.filename=filename;
        this.content=content;

        if (this.filename==null) {
            listener.fileWritten(STATE_FILENAME_NULL);
        } else if (this.content==null) {
            listener.fileWritten(STATE_CONTENT_NULL);
        } else {
            this.start(OPERATION_WRITE);
        }
    }

    /**
     * Add additional content to the given file. This method is not blocking.
     * The callback will be notified when the append operation is completed. If
     * any error condition occurs, that information will be send to the callback
     * in as well.
     * <br/>
     * In order for the content to be appended immediately, the following conditions
     * need to hold:
     *   1. No other I/O task is being run
     *   2. The filename and content are not null
     * <br/>
     * If any of the above conditions is not true, the callback will be informed.
     *
     * @param filename
     * @param content
     */
    public void append(String filename, byte[] content) {
        if (operation!=OPERATION_NOP) {
            listener.fileAppended(STATE_NOT_READY);
            return;
        }
        
        this.filename=filename;
        this.content=content;

        if (this.filename==null) {
            listener.fileAppended(STATE_FILENAME_NULL);
        } else if (this.content==null) {
            listener.fileAppended(STATE_CONTENT_NULL);
        } else {
            this.start(OPERATION_APPEND);
        }
    }

    /**
     * Implements all the high level operations known to this class.
     *
     * This method can operate in READ, WRITE or APPEND mode. Each mode is determined
     * by the value of the operation variable. The caller should make sure
     * that all the reuqired parameters of a given operation are set before invoking
     * this method.
     *
     * Once this method is called it is not returning until the operation terminates.
     * The caller should use the callback passed to the constructor of this object
     * to determine whether the operation terminated successfully. It is advisable
     * to run this method in its own thread.
     */
    public void run() {
        // Only one branch runs: once close() has ended this operation, a new request may set
        // operation again, and it is the new worker's.
        if (operation==OPERATION_READ) {
            try {
                fc = (FileConnection)Connector.open("file://"+filename, Connector.READ);
                is = fc.openInputStream();
                // The buffer is sized from fileSize() cast to int and replaces the content field;
                // readFully reads until it is full, whatever size each read returns.
                content = new byte[(int)fc.fileSize()];
                new DataInputStream(is).readFully(content);
                // The listener runs before close() clears the busy flag. A new request made from
                // inside this callback gets STATE_NOT_READY.
                listener.fileRead(STATE_OK, content);
            } catch (Exception ex) {
                System.out.println("FileIO.read: "+ex);
                listener.fileRead(STATE_PROBLEM, null);
            } finally {
                this.close();
            }
        }
        else if (operation==OPERATION_WRITE) {
            try {
                // openOutputStream requires the file to already exist (see create()); otherwise
                // the listener gets STATE_PROBLEM.
                fc = (FileConnection)Connector.open("file://"+filename, Connector.WRITE);
                os = fc.openOutputStream();
                os.write(content);
                // Writing starts at offset 0. Truncating removes the tail of a longer old file,
                // which would otherwise stay after the new content.
                fc.truncate(content.length);
                listener.fileWritten(STATE_OK);
            } catch (Exception ex) {
                System.out.println("FileIO.write: "+ex);
                listener.fileWritten(STATE_PROBLEM);
            } finally {
                this.close();
            }
        }
        else if (operation==OPERATION_APPEND) {
            try {
                fc = (FileConnection)Connector.open("file://"+filename, Connector.WRITE);
                // An offset past the file size places the stream at end of file, so the bytes are
                // appended.
                os = fc.openOutputStream(Integer.MAX_VALUE);
                os.write(content);
                os.flush();
                listener.fileAppended(STATE_OK);
            } catch (Exception ex) {
                System.out.println("FileIO.append: "+ex);
                listener.fileAppended(STATE_PROBLEM);
            } finally {
                this.close();
            }
        }
    }

    /**
     * Set the given operation and launch it in a new thread.
     * @param operation Operation to start.
     */
    private void start(int operation) {
        // Must be set before the thread starts so run() sees the right mode.
        this.operation=operation;
        new Thread(this).start();
    }

    /**
     * Clean up after an operation.
     */
    private void close() {
        try {
            // Each close is separate and ignores failures, including null or already-closed
            // streams kept from earlier operations. Without this, one failure would skip the rest
            // and leave operation set.
            is.close();
        } catch (Exception ex) {
        }
        try {
            os.close();
        } catch (Exception ex) {
        }
        try {
            fc.close();
        } catch (Exception ex) {
        }
        // Cleared last so a new request cannot start while resources are still open.
        operation=OPERATION_NOP;
    }

    /**
     * Closes the connection of mkdir, create or exists, ignoring failures.
     */
    private void closeConnection() {
        try {
            fc.close();
        } catch (Exception ex) {
        }
    }

}
