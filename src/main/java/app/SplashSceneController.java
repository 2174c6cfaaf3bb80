package app;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.image.ImageView;

/**
 * FXML Controller class
 * this class manages what the user sees, when seeing the splash page
 */
public class SplashSceneController implements Initializable {

    /**
     * Injected by FXMLLoader from fx:id splashImage. ShareShare sets the image through lookup
     * instead.
     */
    @FXML
    private ImageView splashImage;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
}
