/*
 * Carries out both updater commands. The download path reads the latest version string from the
 * version URL and compares it with the current version. If they differ and no file of that name
 * exists yet, it streams the update URL into the file named by the update name. The run path
 * starts the configured before-update commands, the update command and the after-update commands
 * on a background thread, then asks JavaFX to exit. Both rely on Settings for URLs and placeholder
 * values and log each step through LogService.
 */
package main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javafx.application.Platform;

public class UpdateManager {
    
    
    /**
     * Returns the first line of the version response, or null when the URL is malformed, the
     * connection fails or the body is empty.
     */
    public static String checkForUpdate() {                
        String newVersion = "";        
        
        try {
            URL url = Settings.getVersionUrl();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                newVersion = in.readLine();
            }
            if (newVersion == null) {
                // An empty body makes readLine return null, which is turned into an error so that
                // callers only need to test for null.
                throw new IOException("The version is empty.");
            }
        } catch (MalformedURLException ex) {
            LogService.error("Error while checking for a new version. " + ex.getLocalizedMessage());
            return null;
        } catch (IOException ex) {
            LogService.error("Error while checking for a new version. " + ex.getLocalizedMessage());
            return null;
        }
        
        String currentVersion = Settings.getCurrentVersion();
        // readLine already drops line terminators; this removes every occurrence of the two
        // characters "/n" that remain in the text.
        newVersion = newVersion.replaceAll("/n", "");
        LogService.info("Finish check for a new version on the server. Current: " + 
                currentVersion + ", latest: " + newVersion);
        return newVersion;
    }
    
    public static void downloadUpdateIfExists() {
        String newVersion = checkForUpdate();        
        
        if (newVersion == null) { 
            LogService.info("Server is not available");
            Platform.exit();
            return; 
        }
        
        // Stored before getUpdateName is called, so ":version" in the file name resolves to the
        // version just fetched.
        Settings.getInstance().setNewVersion(newVersion);
        // This is plain string equality, so any different version string starts a download, even
        // an older one.
        if (newVersion.equals(Settings.getCurrentVersion())) {
            LogService.info("Version: " + newVersion + " is latest.");
            Platform.exit();
            return;
        }
        
        File f = new File(Settings.getUpdateName());
        // An existing file of that name counts as already downloaded, and the download is skipped.
        if (f.exists()) {
            LogService.info("Update already exists for version: " + newVersion);
            Platform.exit();
            return;
        }
        
        LogService.info("Start download a new version: " + newVersion);
        
        try {
            URL url = Settings.getUpdateUrl();
            URLConnection connection = url.openConnection();
            try (InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(Settings.getUpdateName());) {
                // Copies the body in chunks of up to 10000 bytes and counts the total for the
                // length check.
                byte[] buffer = new byte[10000];
                long count = 0;
                int n = 0;
                while (-1 != (n = input.read(buffer))) {
                    output.write(buffer, 0, n);
                    count += n;
                }
                output.flush();
                output.close();
                // getContentLengthLong returns -1 when the server sends no length, which makes
                // this check always pass. A short body throws, and the catch below deletes the
                // partial file.
                if (count < connection.getContentLengthLong()) {
                    throw new IOException("Only " + count + " bytes were received.");
                }
            }
            
            LogService.info("Finish download a new version: " + newVersion + ", saved as: " + 
                    Settings.getUpdateName());
            // Exit is requested only on success and the early returns; after a download error the
            // window stays open showing the logged error.
            Platform.exit();
        } catch (MalformedURLException ex) {
            LogService.error("Error while downloading. " + ex.getLocalizedMessage());
        } catch (IOException ex) {
            f.delete();
            LogService.error("Error while downloading. " + ex.getLocalizedMessage());
        }
    }
    
    public static void runUpdate() {
        File f = new File(Settings.getUpdateName());
        if (f.exists()) {
            // The commands run on a separate thread so the exit below is not delayed.
            // Platform.exit does not end the JVM while this non-daemon thread still runs.
            new Thread(() -> {
                try {
                    String[] cmdsBefore = Settings.getBeforeUpdateCommands();
                    
                    for (String cmd: cmdsBefore) {
                        LogService.info(cmd);
                        // exec splits the command on whitespace and does not wait for the process
                        // to finish; the pauses only space the launches apart.
                        Runtime.getRuntime().exec(cmd);
                        Thread.sleep(1000);
                    }
                    
                    LogService.info(Settings.getRunUpdateCommand());
                    Runtime.getRuntime().exec(Settings.getRunUpdateCommand());
                    
                    // Gives the update command two seconds before the after-update commands start,
                    // since exec returned without waiting.
                    Thread.sleep(2000);
                    
                    String[] cmdsAfter = Settings.getAfterUpdateCommands();
                    
                    for (String cmd: cmdsAfter) {
                        LogService.info(cmd);
                        Runtime.getRuntime().exec(cmd);
                        Thread.sleep(1000);
                    }
                    
                    
                } catch (IOException | InterruptedException ex) {
                    LogService.error("Unexpected error. " + ex.getLocalizedMessage());
                }
            }).start();

        } else {
            // Without the update file nothing is launched, but the application still exits below.
            LogService.error("file with update can't be found in the same directory!");
        }
        Platform.exit();
    }
    
}
