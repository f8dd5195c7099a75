/*
 * Holds the updater configuration in one instance that is built when the class is first used. Its
 * constructor reads "updateConfig.json" from the working directory, taking URLs, the update file
 * name, the update command and the before and after command lists. Runtime values are kept
 * alongside it: the current version, process id and command from the command line, and the new
 * version set by the controller or UpdateManager. Getters for the URL, the name and the commands
 * substitute ":parent_pid", ":update_name" and ":version" on every call. So the new version must
 * be set before those values are read, or ":version" becomes empty.
 */
package main;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Settings {
    
    public static String workFieldBgColor = "#E1FEE0";
    public static String activeDeviceBgColor = "#99CF4C";
    public static String inactiveDeviceBgColor = "#A4C9CA";
    public static int hiRepeaterCount = 2;
    
    private static final String FILE_NAME = "updateConfig.json";
    
    /**
     * Built eagerly, so a missing or broken config file is reported through LogService the first
     * time Settings is touched.
     */
    private static final Settings _INSTANCE = new Settings();
    
    /**
     * Becomes true only when the whole file was read and parsed without a caught exception.
     */
    private boolean isOk = false;
    
    private String logoUrlString = "";
    private String getVersionUrlString = "";
    private String getUpdateUriString = "";
    private boolean shouldShowLog = false;
    private String updateName = "";
    private String runUpdateCommand = "";
    /**
     * Empty defaults make the command getters return empty arrays when a key is absent from the
     * file.
     */
    private String[] runScriptBeforeUpdate = new String[] {};
    private String[] runScriptAfterUpdate = new String[] {};
    
    /**
     * These are filled at run time rather than from the file: from Loader.main's arguments and
     * from the detected or downloaded version.
     */
    private String currentVersion = "";
    private String newVersion = "";
    private String command = "";
    private String parentPid = "";
    
    public static Settings getInstance() {
        return _INSTANCE;
    }

    public void setCurrentVersion(String version) {
        currentVersion = version;
    }
    
    public static String getCurrentVersion() {
        return getInstance().currentVersion;
    }
    
    public void setNewVersion(String version) {
        newVersion = version;
    }
    
    public static String getNewVersion() {
        return getInstance().newVersion;
    }
    
    public void setCommand(String cmd) {
        command = cmd;
    }
    
    public static String getCommand() {
        return getInstance().command;
    }
    
    public void setParentPid(String pid) {
        parentPid = pid;
    }
    
    public static String getParentPid() {
        return getInstance().parentPid;
    }
    
    /**
     * Used without placeholder substitution; an empty configured value makes the URL constructor
     * throw MalformedURLException.
     */
    public static URL getVersionUrl() throws MalformedURLException {
        return new URL(getInstance().getVersionUrlString);
    }
    
    /**
     * Substitution happens before URL parsing, so the placeholders may sit anywhere in the
     * configured string.
     */
    public static URL getUpdateUrl() throws MalformedURLException {
        return new URL(getStringWithReplacedPlaceholders(getInstance().getUpdateUriString));
    }
    
    public static String getUpdateName() {
        return getStringWithReplacedPlaceholders(getInstance().updateName);
    }
    
    public static String getRunUpdateCommand() {
        return getStringWithReplacedPlaceholders(getInstance().runUpdateCommand);
    }
    
    public static String[] getBeforeUpdateCommands() {
        // Builds a new array on each call so the stored templates keep their placeholders for
        // later substitutions.
        String[] cmds = new String[getInstance().runScriptBeforeUpdate.length];
        for (int i = 0; i < getInstance().runScriptBeforeUpdate.length; i++) {
            cmds[i] = getStringWithReplacedPlaceholders(getInstance().runScriptBeforeUpdate[i]);
        }        
        return cmds;
    }
    
    public static String[] getAfterUpdateCommands() {
        String[] cmds = new String[getInstance().runScriptAfterUpdate.length];
        for (int i = 0; i < getInstance().runScriptAfterUpdate.length; i++) {
            cmds[i] = getStringWithReplacedPlaceholders(getInstance().runScriptAfterUpdate[i]);
        }        
        return cmds;
    }
    
    public boolean isOK() {
        // Needs both a parsed config and a current version passed on the command line.
        return isOk && !"".equals(currentVersion);
    }
    
    public static ImageView getImage(String name, int height) {
        String path = "/images/"+name+".png";
        // A string without a scheme is resolved by Image as a classpath resource, here
        // "/images/<name>.png".
        Image image = new Image(path);
        ImageView imageView = new ImageView(image);
        
        imageView.setFitHeight(height);
        // Scales to the given height and keeps the aspect ratio, so the width follows.
        imageView.setPreserveRatio(true);
        return imageView;
    }
    
    public static ImageView getImage(String name) {
        return getImage(name, 20);
    }
    
    @SuppressWarnings("unchecked")
    private Settings() {
        try {            
            JSONParser parser = new JSONParser();
            JSONObject json = (JSONObject) parser.parse(new FileReader(new File(FILE_NAME)));
            
            // getOrDefault supplies the default only when the key is absent. A value of another
            // JSON type fails its cast with ClassCastException, which none of the catch blocks
            // handle.
            logoUrlString = (String) json.getOrDefault("logo_url", "");
            getVersionUrlString = (String) json.getOrDefault("get_version_url", "");
            getUpdateUriString = (String) json.getOrDefault("get_update_uri", "");
            updateName = (String) json.getOrDefault("update_name", "");
            runUpdateCommand = (String) json.getOrDefault("run_update_command", "");
            shouldShowLog = (Boolean) json.getOrDefault("should_show_log", false);
            
            JSONArray scriptBeforeRaw = (JSONArray) json.get("run_script_before_update");
            if (scriptBeforeRaw != null) {
                // Every element of the JSON array must be a string to be stored in the String
                // array.
                runScriptBeforeUpdate = (String[]) scriptBeforeRaw.toArray(
                        new String[scriptBeforeRaw.size()]) ;
            }
            
            JSONArray scriptAfterRaw = (JSONArray) json.get("run_script_after_update");
            if (scriptAfterRaw != null) {
                runScriptAfterUpdate = (String[]) scriptAfterRaw.toArray(
                        new String[scriptAfterRaw.size()]) ;
            }
            
            isOk = true;
        } catch (FileNotFoundException ex) {
            LogService.error("Error: Config file not found!");
            isOk = false;
        } catch (IOException ex) {
            LogService.error("Error: Config file not found or can't be read!");
            isOk = false;
        } catch (ParseException ex) {
            LogService.error("Error: Config file can't be parsed!");
            isOk = false;
        }
    }
    
    /**
     * replaceAll treats both the placeholder and the value as regular-expression text. The steps
     * run in order, so a ":version" inside the update name is resolved too. Example: with the name
     * "update:version.zip", new version "012" and the command "unzip :update_name", the result is
     * "unzip update:version.zip" and then "unzip update012.zip".
     */
    private static String getStringWithReplacedPlaceholders(String input) {
        return input.replaceAll(":parent_pid", getInstance().parentPid)
                .replaceAll(":update_name", getInstance().updateName)
                .replaceAll(":version", getInstance().newVersion);
    }
    
}
