/*
 * Collects error messages and optional debug logging, with its settings read from and written to a
 * SettingsPersistor. setError records each error in a running trace and also as a single pending
 * message, which catchError, catchByCategory or resetError then consume. Debug output goes to one
 * of two sinks: an in-memory buffer of HTML-style lines (Instant) or a log file that is appended
 * to (ToFile). The active sink is not stored separately but inferred from whether that buffer
 * exists. Methods ending in Once change only the in-memory state, while their counterparts first
 * persist the choice under "debug.log.enabled" or "debug.log.mode".
 */
package com.cyvafen.testcenter.integration.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class PluginErrorHandler {

    /**
     * The constant names are the text that setLoggingMode persists, and the constructor tests that
     * stored text with endsWith("ToFile").
     */
    public enum LoggingMode {
        ToFile,
        Instant
    }

    /**
     * Numbers the Instant entries; activation resets it to 0 and each entry pre-increments it, so
     * the first entry shows [1].
     */
    private long instantCount;

    private boolean debug = false;
    private FileWriter dLog;
    private File debugFile;
    private boolean wasError;
    private String lastError;
    private String caught;
    private SettingsPersistor settings;
    private StringBuffer trace = new StringBuffer();
    /**
     * Null means ToFile mode and non-null means Instant mode; isInstant and getLoggingMode read
     * only this field.
     */
    private StringBuffer instantLog = null;

    public PluginErrorHandler(SettingsPersistor persistor){
        this.wasError = false;
        this.lastError = "";
        this.caught = "";
        this.settings = persistor;
        // Any stored mode not ending in "ToFile", including an absent one that reads as "",
        // selects Instant.
        if(!this.settings.getPersisted("debug.log.mode").endsWith("ToFile")){
            this.instantLog = new StringBuffer();
        }
        // Only the exact text "true" turns logging on during construction.
        if(this.settings.getPersisted("debug.log.enabled").equals("true"))
            this.activateDebugLoggingOnce();


    }

    @Override
    public void finalize(){
        // Instant mode has no writer to close, so the buffer is simply dropped.
        if(this.isInstant()){
            this.instantLog = null;
            return;
        }
        // This line is written only while debug is on, and before the writer is closed.
        this.logDebugMessage("closing log on finalize");
        try {
            this.dLog.flush();
            this.dLog.close();
        } catch (IOException ex) {
            this.wasError = true;
            this.trace.append(String.format("PluginErrorHandler.finalize(-> closing streams )-> IOException: %s\n", ex.getMessage()));
        }
    }

    public void logMessage(String rubrique, String logMsg){
        if(!this.debug)
            return;
        // Instant entries carry the running number and the category and end with an HTML line
        // break; file entries carry a timestamp instead and leave out the category.
        if(this.isInstant()){
            instantLog.append(String.format("[%s]:[%s]: %s</br>", ++this.instantCount, rubrique, logMsg));
            return;
        }
        try {
            this.dLog.append(String.format("[%s]: %s\n", new Date().toString(), logMsg));
        } catch (IOException ex) {
            this.wasError = true;
            this.trace.append(String.format("PluginErrorHandler.logDebugMessage('%s')-> IOException: %s\n", logMsg, ex.getMessage()));
        }
    }

    public void logDebugMessage(String logMsg){
        logMessage("DEBUG", logMsg);
    }

    public void disableDebugLogging(){
        this.settings.persistValue("debug.log.enabled", "false");
        this.disableDebugLoggingOnce();
    }

    public void disableDebugLoggingOnce(){
        if(this.debug){
            // Dropping the buffer also makes getLoggingMode report ToFile, so a later activation
            // writes to the file unless Instant is selected again.
            if(this.isInstant())
                this.instantLog = null;
            // Disabling closes the writer and deletes the log file, so file entries last only
            // until logging is turned off.
            if(this.debugFile != null){
                try {
                    if(this.dLog != null)
                        this.dLog.close();
                } catch (IOException ex) {
                    this.wasError = true;
                    this.trace.append(String.format("PluginErrorHandler.disableDebugLogging(-> closing debug writer )-> IOException: %s\n", ex.getMessage()));
                }
                if(this.debugFile.exists()){
                    this.debugFile.delete();
                }
            }
        }
        // Set unconditionally, so a call made while logging is already off changes nothing else.
        this.debug = false;
    }

    public void activateDebugLoggingOnce(){
        // When logging is already active, this returns without writing a second header or
        // reopening the writer.
        if(this.debug)
            return;
        if(this.isInstant()){
            this.instantLog.append(String.format("TestcenterIntegrationDebugLog (%s):\\n</br>", new Date()));
            this.instantCount = 0;
        }else{
            // A relative path, so it is resolved against the process working directory.
            this.debugFile = new File("./logs/TestCenterIntegration.debug.log");
            if(!this.debugFile.exists()){
                try {
                    this.debugFile.setWritable(true);
                    // A failure here is recorded but does not stop the method; whether the writer
                    // opens below still decides whether logging turns on.
                    this.debugFile.createNewFile();
                } catch (IOException ex) {
                    this.wasError = true;
                    this.trace.append(String.format("%s.activateDebugLogging(-> creating debug logfile )-> IOException: %s\n", this.getClass().getName(), ex.getMessage()));
                }
            }
            try {
                // The writer opens in append mode, so a file left from an earlier session gets the
                // new header and entries added after its old content.
                this.dLog = new FileWriter(this.debugFile, true);
                this.dLog.append(String.format("TestcenterIntegrationDebugLog (%s):\n", new Date()));
            } catch (IOException ex) {
                this.wasError = true;
                this.trace.append(String.format("%s.activateDebugLogging(-> creating debug writer )-> IOException: %s\n", this.getClass().getName(), ex.getMessage()));
                return;     // no writer: logging stays off
            }
        }
        this.debug = true;
    }

    public void activateDebugLogging(){
        this.settings.persistValue("debug.log.enabled", "true");
        this.activateDebugLoggingOnce();
    }

    public void setLoggingModeOnce(final LoggingMode mode){
        // Snapshot taken before the switch, used below to tell whether the sink actually changed.
        final LoggingMode was = this.getLoggingMode();
        switch(mode){
            case ToFile:
                if(was == LoggingMode.Instant){
                    this.instantLog = null;
                }
            break;
            case Instant:
                if(was == LoggingMode.ToFile){
                    this.instantLog = new StringBuffer();
                }
            break;
        }
        // With debug on in ToFile, choosing Instant creates the buffer; the mode then differs from
        // was, so logging is disabled (which sees the buffer, drops it, and closes and deletes the
        // log file), Instant is selected again, and activation writes a fresh header into the new
        // buffer. With debug off or no change of mode, only the buffer is created or dropped.
        if(this.debug && (was != this.getLoggingMode())){
            this.disableDebugLoggingOnce();
            this.setLoggingModeOnce(mode);      // disabling drops a new Instant buffer: select the sink again
            this.activateDebugLoggingOnce();
        }
    }

    public void setLoggingMode(final LoggingMode mode){
        // Persists the enum constant name, which the constructor reads back.
        this.settings.persistValue("debug.log.mode", mode.toString());
        this.setLoggingModeOnce(mode);
    }

    public LoggingMode getLoggingMode(){
        return this.isInstant() ? LoggingMode.Instant : LoggingMode.ToFile;
    }

    public boolean isInstant(){
        return this.instantLog != null;
    }



    public boolean isDebug(){
        return this.debug;
    }

    public void setError(String errorMsg){
        // The trace keeps every error in order, while lastError holds only the newest one.
        this.trace.append(this.lastError = errorMsg).append('\n');
        if(this.debug)
            this.logMessage("ERROR", errorMsg);
        // Clearing caught makes getError report this new error rather than one consumed earlier.
        this.caught = "";
        this.wasError = true;
    }

    /**
     * Consumes the pending error only on an exact match and returns whether an error was flagged.
     * The caught text is kept for getError.
     */
    public boolean catchError(String msg){
        if(msg.equals(lastError)){
            this.caught = this.lastError;
            if(this.debug)
                this.logMessage("CATCHED", this.caught);
            return this.resetError();
        }else{
            this.caught = "";
            return false;
        }

    }

    /**
     * Matches when loosePhrase occurs anywhere in the pending error; an empty phrase matches every
     * pending error, including an empty one.
     */
    public boolean catchByCategory(String loosePhrase){
        if(lastError.contains(loosePhrase)){
            this.caught = this.lastError;
            if(this.debug)
                this.logMessage("CATCHED", this.caught);
            return this.resetError();
        }else{
            this.caught = "";
            return false;
        }
    }

    public boolean wasError(){
        return this.wasError;
    }

    public String getError(){
        // While an error is flagged this returns the pending message; otherwise it returns the
        // caught text, which setError and a failed catch clear to "".
        return this.wasError ? this.lastError : this.caught;
    }

    public boolean resetError(){
        this.lastError = "";
        // Returns the flag as it was, so the caller learns whether there was an error to clear;
        // caught is left as it is for getError.
        boolean wasReset = this.wasError;
        this.wasError = false;
        return wasReset;
    }

    public String getErrorTrace(){
        return this.trace.toString();
    }

    public String getInstantLog(){
        // In ToFile mode the buffer is null, and this returns "" instead.
        return instantLog != null ? this.instantLog.toString() : "";
    }

    public boolean isLogFileDebug() {
        return this.isDebug() && (!this.isInstant());
    }

    public boolean isInstantDebug(){
        return this.isDebug() && this.isInstant();
    }

    public void enableInstantDebug(){
        // If debug is already on with the file sink, the switch restarts logging in Instant mode
        // and the activation below does nothing more. If debug is off, only the sink is chosen and
        // the activation then turns logging on.
        if(!this.isInstantDebug())
            this.setLoggingModeOnce(LoggingMode.Instant);
        this.activateDebugLoggingOnce();
    }

    /**
     * Returns the live trace buffer, so text appended by a caller shows up in getErrorTrace.
     */
    public StringBuffer getErrorBuffer() {
        return this.trace;
    }

    /**
     * Returns the live buffer, which is null in ToFile mode, unlike getInstantLog.
     */
    public StringBuffer getDebugBuffer() {
        return this.instantLog;
    }



}
