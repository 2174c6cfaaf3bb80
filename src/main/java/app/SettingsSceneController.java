/*
 * Fills the settings form from the shared settings object when the scene loads. On save it
 * validates the port, copies every field back into that object and writes it to storage. The port
 * is the only field checked. An invalid port colours the field with the error colour, shows a
 * message and stops before anything is copied or written. The status label then shows either the
 * write error or a notice that a restart is needed. The back button puts the main scene back in
 * the same window.
 */
package app;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.validator.routines.IntegerValidator;
import org.apache.commons.validator.routines.UrlValidator;

import settings.Settings;
import settings.SettingsManager;

public class SettingsSceneController implements Initializable
{
	@FXML
	private Label settingsTitle;

	@FXML
	private Label labelPort;

	@FXML
	private Label labelWebsocketUrl;

	@FXML
	private Label labelAppGroupName;

	@FXML
	private Label labelKey;

	@FXML
	private Label labelDigest;

	@FXML
	private Label labelMissingSettings;

	@FXML
	private TextField textfieldPort;

	@FXML
	private TextField textfieldAppGroupName;

	@FXML
	private TextField textfieldDigest;

	@FXML
	private Button buttonSave;

	@FXML
	private Button buttonBack;

	@FXML
	private TextArea textAreaKey;

	@FXML
   private TextField textFieldGroupIp;
	
	@FXML
	private TextField textFieldGroupPort;

	private static final String MSG_IP_INVALID = "IP address missing or invalid";
	
	private static final String MSG_PORT_INVALID = "Port missing or invalid";

	private static final String RESTART_APP = "For settings to take effect restart the app";

	/**
	 * The port field follows isDisabled, while group name, digest and key take the opposite state,
	 * so true locks the port and unlocks the other three.
	 */
	private void setControlsDisabled(boolean isDisabled)
	{
		textfieldPort.setDisable(isDisabled);
		textfieldAppGroupName.setDisable(!isDisabled);
		textfieldDigest.setDisable(!isDisabled);
		textAreaKey.setDisable(!isDisabled);
	}

	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
      // ShareShare.settings must already be loaded when the FXML loader calls this, since every
      // field is read from it.
      textfieldPort.setText(ShareShare.settings.getPort().toString());
      textfieldAppGroupName.setText(ShareShare.settings.getAppGroupName());
      textAreaKey.setText(ShareShare.settings.getKey());
      textfieldDigest.setText(ShareShare.settings.getDigest());
      textFieldGroupIp.setText(ShareShare.settings.getMulticastGroupIp());
      textFieldGroupPort.setText(ShareShare.settings.getMulticastPort());

      // Starts hidden because saveButtonClicked uses the label's visibility to tell whether an
      // error occurred.
      labelMissingSettings.setVisible(false);
	}

	@FXML
	private void saveButtonClicked(ActionEvent event)
	{
      // Hidden first so a message left from an earlier save does not count as an error and block
      // the restart notice.
      labelMissingSettings.setVisible(false);
		Settings settings = ShareShare.settings;

		// Resets the background to white so the error highlight from an earlier invalid port
		// clears once the port is valid.
		ShareShare.stylist.setNodeStyle(textfieldPort, Stylist.BG_COLOR_STYLE, "#ffffff");
		if(!isValidPort(textfieldPort.getText()))
		{
			ShareShare.stylist.setNodeStyle(textfieldPort, Stylist.BG_COLOR_STYLE, SettingsManager.DEFAULT_ERR_COLOR);
	      labelMissingSettings.setText(MSG_PORT_INVALID);
         labelMissingSettings.setVisible(true);
			return;
		}
		else
		{
			settings.setPort(Integer.valueOf(textfieldPort.getText()));
		}
		// These fields are copied as typed, with no validation, so empty text is stored as well.
		settings.setAppGroupName(textfieldAppGroupName.getText());
		settings.setKey(textAreaKey.getText());
		settings.setDigest(textfieldDigest.getText());
		settings.setMulticastGroupIp(textFieldGroupIp.getText());
		settings.setMulticastPort(textFieldGroupPort.getText());

		try
		{
			// Writes the shared object just updated; an IOException's message replaces the status
			// text.
			SettingsManager.writeSettings();
		}
		catch(IOException ex)
		{
			Logger.getLogger(SettingsSceneController.class.getName()).log(Level.SEVERE, null, ex);
			labelMissingSettings.setText(ex.getMessage());
         labelMissingSettings.setVisible(true);
		}
      // A failed write keeps its error; a successful one tells the user to restart.
      if(!labelMissingSettings.isVisible())
      {
         labelMissingSettings.setText(RESTART_APP);
         labelMissingSettings.setVisible(true);
      }
	}

	private boolean isValidUrl(String url)
	{
		String [] schemes = {"ws","wss"};
		UrlValidator urlValidator = new UrlValidator(schemes);
		return urlValidator.isValid(url);
	}

	private boolean isValidPort(String port)
	{
		// Null is rejected; otherwise the text is valid whenever IntegerValidator parses it into
		// an Integer between 1 and 65535.
		if(port == null)
		{
			return false;
		}
		IntegerValidator validator = IntegerValidator.getInstance();
		Integer portInteger = validator.validate(port);
		// Both bounds are inclusive: "65535" passes, while "0" and "65536" fail, and "abc" gives
		// null and fails.
		return (portInteger != null && validator.isInRange(portInteger, 1, 65535));
	}

	private void moveToMainScene(ActionEvent event)
	{
		// The event source must be a Node in a window that is a Stage; the scene is swapped in
		// place, so the window keeps its size and position.
		Stage stage = (Stage)((Node)event.getSource()).getScene().getWindow();
		stage.setScene(ShareShare.mainScene);
	}

	@FXML
	private void backButtonClicked(ActionEvent event)
	{
		moveToMainScene(event);
	}
}
