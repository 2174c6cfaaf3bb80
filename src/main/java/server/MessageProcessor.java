/*
 * Splits a stream of characters into brace-delimited messages and passes each one to a listener.
 * add appends incoming characters to a shared buffer. Meanwhile run, on its own thread, looks for
 * the first closing brace, delivers every {...} segment before it, and cuts that prefix from the
 * buffer. stop clears a volatile flag that run checks on each pass.
 */
package server;

import app.MessageReceivedInterface;

import logger.Log;

import org.apache.commons.lang3.StringUtils;

public class MessageProcessor implements Runnable {

    private final static String TAG = "MessageProcessor";
    private final static String OPEN_CURLY_BRACE = "{";
    private final static String CLOSE_CURLY_BRACE = "}";
    /**
     * volatile, so that a stop from another thread is seen by the run loop.
     */
    private volatile boolean isRunning;
    private StringBuffer stringBuffer;
    private final MessageReceivedInterface messageReceivedInterface;

    public MessageProcessor(MessageReceivedInterface messageReceivedInterface) {
        isRunning = true;
        stringBuffer = new StringBuffer();
        this.messageReceivedInterface = messageReceivedInterface;
    }

    public void add(char[] cbuf, int numChars) {
        stringBuffer.append(cbuf, 0, numChars);
    }

    @Override
    public void run() {
        Log.d(TAG, "Starting MessageProcessor");
        String messagesFound;
        String[] foundMessages;
        int firstIndexOfClosingCurlyBrace;
        int firstIndexOfClosingCurlyBracePlusOne;

        while (isRunning) {

            firstIndexOfClosingCurlyBrace = stringBuffer.indexOf(CLOSE_CURLY_BRACE);
            if (firstIndexOfClosingCurlyBrace == -1) {
                continue;
            } else {
                firstIndexOfClosingCurlyBracePlusOne = firstIndexOfClosingCurlyBrace + 1;
                // For example, a buffer holding {"a":1}{"b" has its first } at index 6. The prefix
                // is then {"a":1}, and {"b" stays for a later pass.
                messagesFound = stringBuffer.substring(0, firstIndexOfClosingCurlyBracePlusOne);
                // Returns the text between each pair of braces, without the braces. It returns
                // null when no pair is found, as for a prefix like abc}.
                foundMessages = StringUtils.substringsBetween(messagesFound, OPEN_CURLY_BRACE,
                        CLOSE_CURLY_BRACE);
                if (foundMessages != null) {
                    Log.d(TAG, "Found " + foundMessages.length + " messages");
                    for (String foundMessage : foundMessages) {
                        try {
                            // The braces removed by the split are put back, so the listener gets
                            // the full text.
                            String msg = OPEN_CURLY_BRACE + foundMessage + CLOSE_CURLY_BRACE;

                            messageReceivedInterface.messageReceived(msg, null);

                        } catch (Exception ex) {
                            // A failure on one message is logged, and the remaining messages are
                            // still delivered.
                            Log.d(TAG, ex.getMessage());
                        }
                    }
                }
                // Drop everything up to the first closing brace, even if it held no complete message
                stringBuffer = stringBuffer.replace(0, firstIndexOfClosingCurlyBracePlusOne, "");
            }
        }
    }

    public void stop() {
        isRunning = false;
    }
}
