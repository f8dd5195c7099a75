/*
 * Runs the updater's work as soon as the FXML view is built. It first sends log output to the
 * window's text area. It then acts on the command taken from the command line: "download" fetches
 * a newer update archive, "run" finds the newest downloaded archive and starts applying it, and
 * any other value quits. Settings must already hold the command, which Loader.main sets before
 * launching.
 */
package main;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class FXMLMainController implements Controller {
    
    @FXML
    private ImageView logoImageView;
    
    @FXML
    private TextArea logTextArea;
    
    private Stage stage;
    private Timeline refreshTimer;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Done first so that every later log line also appears in the window.
        LogService.setOutput(logTextArea);
        
        
        if (Settings.getCommand().equals("download")) {
            UpdateManager.downloadUpdateIfExists();
            Platform.exit();
        } else if (Settings.getCommand().equals("run")) {
            // An empty path lists the working directory with relative entries, so each path string
            // is a bare file name and the startsWith test sees it directly.
            try (Stream<Path> files = Files.list(new File("").toPath())) {
                // pick the highest three-digit version among the downloaded update archives
                String[] versions = files
                    .filter(path -> path.toString().startsWith("update") && path.toString().endsWith(".zip"))
                    .map(path -> path.toString().replaceAll("[^0-9]", ""))
                    .map(str -> "000".concat(str))
                    .map(str -> str.substring(str.length() - 3))
                    .sorted()
                    .toArray(String[]::new);
                // The padding keeps only the last three digits, so plain string sorting matches
                // numeric order. For example, "update7.zip" gives "7", then "0007", then "007",
                // which sorts before "012". With no archives, the new version stays empty.
                if (versions.length > 0) {
                    // The chosen version fills the ":version" placeholder in the update name and
                    // commands that runUpdate reads.
                    Settings.getInstance().setNewVersion(versions[versions.length - 1]);
                }
            } catch (IOException ex) {
                Logger.getLogger(FXMLMainController.class.getName()).log(Level.SEVERE, null, ex);
            }
            UpdateManager.runUpdate();
        } else {
            Platform.exit();
        }
        
    }

    @Override
    public void setParrentStage(Stage stage) {
        // Pins the window at a fixed 500 by 300 size by making the minimum and maximum equal.
        this.stage = stage;
        
        this.stage.setMinWidth(500);
        this.stage.setMaxWidth(500);
        this.stage.setMinHeight(300);
        this.stage.setMaxHeight(300);
    }
    
}
