/*
 * Collects log lines in memory in a single hidden instance. It echoes each line to standard output
 * and, once one is set, to a text area. Every write is deferred to the JavaFX application thread,
 * so the list and the text area are only touched there. save writes the collected lines to a
 * timestamped file and is called when the application stops.
 */
package main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

public class LogService {
    
    private final static LogService INSTANCE = new LogService();
    
    private final ArrayList<String> logStrings = new ArrayList<>();
    
    private TextArea textAreaLog;
    
    
    private LogService() {
        
    }
    
    public static void setOutput(TextArea textAreaLog) {
        INSTANCE.textAreaLog = textAreaLog;
    }
    
    public static void error(String str) {
        INSTANCE._write("ERROR: " + str);
    }
    
    public static void debug(String str) {
        INSTANCE._write("DEBUG: " + str);
    }
    
    public static void info(String str) {
        INSTANCE._write("INFO: " + str);
    }
    
    public static void save() {        
        // An empty log produces no file.
        if (INSTANCE.logStrings.isEmpty()) {
            return;
        }

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH_mm_ss");
        LocalDateTime now = LocalDateTime.now();
        
        File logsDir = new File("logs");
        // The logs directory is never created here, so without it nothing is saved.
        if(!logsDir.exists()) {
            return;
        }
        // The pattern keeps colons out of the file name, so the name is valid on common file
        // systems.
        File f = new File(logsDir, "LOADER_LOG_" + dtf.format(now) + ".txt");
        
        try {
            // Write failures are swallowed, so saving never throws.
            Files.write(f.toPath(), INSTANCE.logStrings);
        } catch (IOException ex) {
            
        }        
    }
    
    private void _write(String str) {
        // The timestamp is taken when the deferred task runs, not when the message is logged.
        Platform.runLater(() -> {
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
            LocalDateTime now = LocalDateTime.now();

            String fullStr = dtf.format(now) + " " + str;
            logStrings.add(fullStr);

            System.out.println(fullStr);
            // The text area is null until setOutput is called, so lines written before that only
            // reach the list and standard output.
            if (textAreaLog != null) {
                textAreaLog.appendText(fullStr + "\n");
            }
        });
    }
}
