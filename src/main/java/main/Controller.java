/*
 * Contract for a window controller that JavaFX builds from FXML and that is then handed the stage
 * it is shown in.
 */
package main;

import javafx.fxml.Initializable;
import javafx.stage.Stage;

public interface Controller 
        extends Initializable {
    
    public void setParrentStage(Stage stage);
}
