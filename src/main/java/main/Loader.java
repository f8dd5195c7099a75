/*
 * Entry point for the JavaFX updater window. main copies the process id, command and current
 * version from the command-line arguments into Settings and then launches the application. start
 * loads the FXML view, and that load already runs the controller's command handling. When the
 * application stops, the collected log is written to disk.
 */
package main;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Loader extends Application {

    /**
     * Статическая ссылка на главный контроллер.
     */
    public static FXMLMainController rootController;
    
    /**
     * Статическая ссылка на главное окно.
     */
    public static Stage stage;
    
    @Override
    public void start(Stage stage) throws Exception {
        // creating root FXML loader and loading root layout
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLMain.fxml"));
        // Loading the FXML calls the controller's initialize, which may start downloading or
        // request exit before the stage is even shown.
        Parent root = loader.<Parent>load();

        // initialize scene and stage
        Scene scene = new Scene(root);
        stage.setScene(scene);

        stage.setTitle("Оновлення");
        
        // The icon is read from the classpath root through the Settings class's loader.
        Image image = new Image(Settings.class.getResourceAsStream("/images/loader.png"));
        stage.getIcons().add(image);
        
        stage.show();
        
        rootController = loader.getController();
        Loader.stage = stage;
        rootController.setParrentStage(stage);
    }
    
    @Override
    public void stop() throws Exception {
        super.stop();        
        // Runs after Platform.exit as well, so every path that quits through JavaFX still saves
        // the log.
        LogService.save();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Joins all arguments for the debug line. For example, "-pid:42 -cmd:run -ver:005" becomes
        // "-pid:42, -cmd:run, -ver:005, ".
        String argsStr = "";
        for (String arg: args) {
            argsStr = argsStr.concat(arg + ", ");
        }
        LogService.debug("args: " + argsStr);
        
        // The arguments are positional: pid, command, version, with their prefixes removed. With
        // fewer than three, the command stays empty and the controller quits at once.
        if (args.length > 2) {
            Settings.getInstance().setParentPid(args[0].replace("-pid:", ""));
            Settings.getInstance().setCommand(args[1].replace("-cmd:", ""));
            Settings.getInstance().setCurrentVersion(args[2].replace("-ver:", ""));
        }
            
        launch(args);
    }
}
