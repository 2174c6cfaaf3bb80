package app;

/** 
 * callbacks for reporting progress and status of sending and receiving data
 * **/
public interface TransferStatusInterface {
    void fileReceivedStatus(String msg);
    void transferSize(Long size);
    void transferred(Integer currentVal);
    void finishedTransfer();
    void zipSaved();
    void receiveStart();
    /**
     * addTogether true adds currentVal to the running total; false replaces the total.
     */
    void received(Integer currentVal, Boolean addTogether);
    void failed(Exception e);
}
