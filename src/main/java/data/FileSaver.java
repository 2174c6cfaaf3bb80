/*
 * Writes one received file into DataSaver.downloadPath through a buffered stream, picking a name
 * that does not yet exist. Every creation method goes through commonCreateFile, which acts only
 * while fileCreated is unset, so one FileSaver serves one file. save drives the chunked path: it
 * creates the file if needed and appends the message's decoded bytes. Once the running byte total
 * reaches the declared file length, it closes the stream and notifies its
 * FileSaverStatusInterface.
 */
package data;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import json.Message;
import json.Start;

import logger.Log;

/**
 * Use this class to save files to disk using a BufferedOutputStream.
 * <p>
 * Data is written out as it arrives instead of being kept in memory.
 */
public class FileSaver {

    private static final String TAG = "FileSaver";

    private Boolean fileCreated = false;
    /**
     * Persists across loop passes in commonCreateFile: 0 means the plain name is tried, and each
     * higher value means one renamed candidate.
     */
    private Integer fileSequenceNumber = 0;
    private File file;
    private BufferedOutputStream bos;
    private FileSaverStatusInterface fileSaverStatusInterface;
    private String filename;
    /**
     * Sum of decoded bytes written by save, compared with the message's declared length to detect
     * the last chunk.
     */
    private Long transferredBytes = 0L;
    private Path filePath;

    public FileSaver(FileSaverStatusInterface fileSaverStatusInterface) {
        this.fileSaverStatusInterface = fileSaverStatusInterface;
        // filename is assigned only by createFileFromTimestamp; the other creation paths leave it
        // null.
        this.filename = null;
    }

    public String getB64ExtensionFilename() {
        String[] names = filename.split("\\.");
        return names[0] + ".b64";
    }

    public FileInputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    private void commonCreateFile(String filename) throws FileNotFoundException, IOException {

        if (!fileCreated) {

            do {

                String filePathAsString = filename;

                // Collision naming: for "photo.jpg" the candidates run photo.jpg, photo1.jpg,
                // photo2.jpg. A name that does not split into exactly two parts, such as
                // "a.tar.gz", becomes "file" plus a timestamp, the number and its last part,
                // ending for example in "_1.gz".
                if (fileSequenceNumber > 0) {

                    String[] filenameParts = filename.split("\\.");
                    if (filenameParts.length != 2) {
                        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH:mm:ss");
                        LocalDateTime now = LocalDateTime.now();
                        filePathAsString = "file" + dtf.format(now) + "_" + fileSequenceNumber + "." + filenameParts[filenameParts.length - 1];
                    } else {
                        filePathAsString = filenameParts[0] + fileSequenceNumber + "." + filenameParts[1];
                    }

                }

                filePath = Paths.get(DataSaver.downloadPath.toString(), filePathAsString);
                // Checked on every candidate, so a name that normalizes outside the folder throws
                // before any file is touched.
                requireInsideDownloadPath(filePath);

                file = filePath.toFile();
                fileSequenceNumber++;

            } while (file.exists());

            fileCreated = true;
            // The name picked by the loop did not exist when it was checked; the stream then opens
            // that file in append mode.
            file.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(file, true));

        }

    }

    private static void requireInsideDownloadPath(Path path) throws IOException {
        Path base = DataSaver.downloadPath.toAbsolutePath().normalize();
        Path target = path.toAbsolutePath().normalize();
        // Rejects targets outside the base after normalization, such as "../x", and the base
        // itself, such as ".".
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid file name: " + path.getFileName());
        }
    }

    public void createFileFromTimestamp(String prefix, String suffix) throws FileNotFoundException, IOException {
        if (!fileCreated) {
            // Create file so we can save name for future usage
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String currentDateTime = sdf.format(new Date());
            filename = prefix + currentDateTime + suffix;
            commonCreateFile(filename);
        }
    }

    public void createFile(String filename) throws FileNotFoundException, IOException {
        if (!fileCreated) {
            commonCreateFile(filename);
        }
    }

    public void createFile(Start start) throws FileNotFoundException, IOException {
        if (!fileCreated) {
            commonCreateFile(start.getFilenameWithoutSpaces());
        }
    }


    public Boolean isFileCreated() {
        return fileCreated;
    }

    public void delete() {
        file.delete();
    }

    public void appendSingleByte(int oneByte) throws IOException {
        // All append methods need a created file, since bos is set only by commonCreateFile.
        bos.write(oneByte);
    }

    public void appendDataToFile(byte[] data) throws IOException {
        bos.write(data);
    }

    public void appendDataToFile(String text) throws IOException {
        bos.write(text.getBytes(StandardCharsets.UTF_8));
    }

    public void appendDataToFile(byte[] data, int offset, int len) throws IOException {
        bos.write(data, offset, len);
    }

    public void appendDataToFile(char[] chars) throws IOException {
        // Chars are re-encoded as UTF-8, so a non-ASCII char adds more than one byte.
        byte[] data = new String(chars).getBytes(StandardCharsets.UTF_8);
        bos.write(data);
    }

    public String getFilename() {
        return filename;
    }

    public void closeFile() throws IOException {
        bos.close();
    }

    public void save(Message message) throws IOException {
        commonCreateFile(message.getFilenameWithoutSpaces());
        byte[] unencodedData = message.getUnencodedData();
        transferredBytes += unencodedData.length;
        try {
            bos.write(unencodedData);
        } catch (IOException e) {
            // a failed write ends this file
            bos.close();
            throw e;
        }

        // With a declared length of 10 and chunks of 4, 4 and 2 bytes, the totals run 4, 8 and 10,
        // so only the third call closes and notifies.
        if (transferredBytes >= message.getFileLength()) {
            Log.d(TAG, "Done transferring file. Saving the content.");
            bos.close();
            if (fileSaverStatusInterface != null) {
                // Notified with the original file name, not the space-free disk name, matching the
                // key DataSaver stored this saver under.
                fileSaverStatusInterface.notifyDoneSaving(message.getFileName());
            }
        }
    }

}
