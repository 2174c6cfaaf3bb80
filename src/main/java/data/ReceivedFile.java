/*
 * Assembles one incoming file from its start record, decoded content chunks and stop record, which
 * may arrive in any order. Each setter stores its part and then checks whether start, content and
 * stop are all present and the content is at least the length declared in start. The first setter
 * to find that true writes the bytes to disk and closes the file. It then removes this entry from
 * its ListReceivedFiles and notifies the app.
 */
package data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import json.FileContent;
import json.Start;
import json.Stop;

import logger.Log;

public class ReceivedFile {

    private static final String TAG = "ReceivedFile";

    private Start start;
    private byte[] fileContent;
    private Stop stop;
    private final ListReceivedFiles parent;
    /**
     * Created with no status interface, so the saver never calls back; createFile does the removal
     * and notification itself.
     */
    private final FileSaver fileSaver;

    public ReceivedFile(Start start, byte[] fileContent, Stop stop, ListReceivedFiles parent) {
        this.start = start;
        this.fileContent = fileContent;
        this.stop = stop;
        this.parent = parent;
        this.fileSaver = new FileSaver(null);
    }


    public Integer getFileContentSize() {
        if(fileContent == null) {
            return null;
        } else {
            return fileContent.length;
        }
    }

    public void setStart(Start start) throws IOException {
        this.start = start;

        if(this.isFileReceivedCompletely()) {
            this.createFile();
        }
    }

    public void setFileContent(FileContent fileContent) throws IOException {
        if (this.fileContent == null) {
            this.fileContent = fileContent.getDecodedContent();
        } else {
            // Chunks are joined in arrival order by copying: a 3-byte array plus a 4-byte chunk
            // becomes a 7-byte array.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(this.fileContent);
            output.write(fileContent.getDecodedContent());
            this.fileContent = output.toByteArray();
        }

        if(this.isFileReceivedCompletely()) {
            this.createFile();
        }
    }

    public void setStop(Stop stop) throws IOException {
        this.stop = stop;

        if(this.isFileReceivedCompletely()) {
            this.createFile();
        }
    }


    /**
     * The file is written and closed before its entry is dropped and the app notified, so a later
     * start with the same name begins a new entry. A failed write still closes the file and drops
     * the entry.
     */
    private void createFile() throws IOException {
        fileSaver.createFile(this.start);
        try {
            fileSaver.appendDataToFile(fileContent);
        } finally {
            fileSaver.closeFile();
            parent.removeFromList(this);
        }
        parent.app.notifyDoneSavingFile(this.start.getFileName());
    }

    private Boolean isFileReceivedCompletely() {

        if (this.start == null) {
            return false;
        }

        if(this.fileContent == null) {
            return false;
        }

        if(this.stop == null) {
            return false;
        }

        // Example: start declares 10 bytes and 6 have arrived, so this returns false; after 4 more
        // it passes, and surplus bytes still pass.
        long fileContentSize = Integer.toUnsignedLong(fileContent.length);
        if(fileContentSize < this.start.getFileLength()) {
            Log.d(TAG, fileContentSize + " < " + this.start.getFileLength());
            return false;
        }

        return true;
    }

    /**
     * Needs start to be set; createFile calls it only after the completeness check has confirmed
     * that.
     */
    public String getKey() {
        return this.start.getFilenameWithoutSpaces();
    }

}
