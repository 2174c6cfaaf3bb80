package app;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.paint.Paint;

/** class which applies OpenJFX styling/css changes **/
public class Stylist {
    
    /** CSS styles **/
    public static final String BG_COLOR_STYLE = "-fx-background-color";
    public static final String TEXT_FILL_COLOR_STYLE = "-fx-text-fill";
    
    /** method to style multiple nodes with the same style and value
     * @param nodes
     * @param style 
     * @param value 
     **/
    public void setArrNodesStyle(Node[] nodes, String style, String value) {
        // A null array, style or value means nothing is applied. Elements of the array must be
        // non-null.
        if (nodes == null || style == null || value == null) {
            return;
        }
        for (Node node : nodes) {
            node.setStyle(style + ":" + value);
        }
    }
    
    /** method to style a single node
     * @param node
     * @param style 
     * @param value 
     **/
    public void setNodeStyle(Node node, String style, String value) {
        // No null check here, so node must be non-null.
        node.setStyle(style + ":" + value);
    }
    
    /** method to set the same text fill color on multiple labels
     * @param labels
     * @param value 
     **/
    public void setArrLabelsTextFill(Labeled[] labels, String value) {
        if (labels == null || value == null) {
            return;
        }
        for (Labeled label : labels) {
            // Paint.valueOf accepts colour strings such as "red" or "#ff0000". An unparseable
            // value throws IllegalArgumentException.
            label.setTextFill(Paint.valueOf(value));
        }
    }
}
