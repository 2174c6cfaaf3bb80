package data;

import app.ShareShare;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import json.FileContent;
import json.Start;
import json.Stop;

/**
 * Use this class to keep a list of all the files that we currently receive.
 * <p>
 * When data comes in -> add is called.
 * <p>
 * add -> Checks if the item is already in the list.
 * If not, it adds a new item to the list, then passes the data on to that item.
 * <p>
 * When start, content and stop of a file have all arrived, the file contents are
 * written out to disk and the item is removed from the list.
 */
public class ListReceivedFiles {

    private static final String TAG = "ListReceivedFiles";
    private Map<String, ReceivedFile> list;

    protected ShareShare app;


    public ListReceivedFiles(ShareShare app) {
        // Each map call is synchronized, but a get followed by a put is not one atomic step.
        this.list = Collections.synchronizedMap(new HashMap<>());
        this.app = app;
    }

    /**
     * Start, content and stop can arrive in any order. Whichever arrives first creates the entry
     * under the space-free file name.
     */
    public void add(Start start) throws IOException {
        ReceivedFile receivedFile = list.get(start.getFilenameWithoutSpaces());
        if (receivedFile == null) {
            receivedFile = new ReceivedFile(null, null, null, this);
            list.put(start.getFilenameWithoutSpaces(), receivedFile);
        }
        receivedFile.setStart(start);
    }

    public void add(FileContent fileContent) throws IOException {
        ReceivedFile receivedFile = list.get(fileContent.getFilenameWithoutSpaces());
        if (receivedFile == null) {
            receivedFile = new ReceivedFile(null, null, null, this);
            list.put(fileContent.getFilenameWithoutSpaces(), receivedFile);
        }
        receivedFile.setFileContent(fileContent);
    }

    public void add(Stop stop) throws IOException {
        ReceivedFile receivedFile = list.get(stop.getFilenameWithoutSpaces());
        if (receivedFile == null) {
            receivedFile = new ReceivedFile(null, null, null, this);
            list.put(stop.getFilenameWithoutSpaces(), receivedFile);
        }
        receivedFile.setStop(stop);
    }

    public ReceivedFile getReceivedFileFromList(String key) {
        return list.get(key);
    }

    private void alreadyReceivedThisFile(String file) {
        app.showTextInStatusBar("Already received this file " + file);
    }

    public void removeFromList(ReceivedFile receivedFile) {
        // getKey reads start, so call this only once start is set. ReceivedFile calls it only
        // after the file is complete.
        list.remove(receivedFile.getKey());
    }


}
