package com.cyvafen.testcenter.integration.file;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

/**
 * Stores global keys and per-user keys, the latter as "<username>.~.<key>", in one plugin settings
 * namespace.
 */
public class SettingsPersistor {
    private PluginSettings props;
    private UserManager manager;
    private UserProfile profile;
    private UserKey userkey;
    private String usrname;

    /**
     * Rejecting the separator stops a caller-supplied key from reaching another user's entries.
     */
    private boolean isValidSettingsKey(String key){
        return !key.contains(".~.");
    }

    /**
     * A missing value reads as "", so a stored empty string cannot be told apart from an absent
     * key.
     */
    private String safeGetValue(String key){
        Object obj = this.props.get(key);
        return obj != null ? obj.toString() : "";
    }

    /**
     * Without a UserManager, usrname stays null and every per-user method does nothing.
     */
    public SettingsPersistor (PluginSettingsFactory pluginSettingsFactory) {
         this.props = pluginSettingsFactory.createSettingsForKey("squish-confluence-integration-persistence");
         this.usrname = null;
         this.userkey = null;
         this.profile = null;
         this.manager = null;
    }

    public SettingsPersistor (PluginSettingsFactory pluginSettingsFactory, UserManager userManager) {
         this.props = pluginSettingsFactory.createSettingsForKey("squish-confluence-integration-persistence");
         this.usrname = userManager.getRemoteUsername();
         this.userkey = userManager.getRemoteUserKey();
         this.profile = userManager.getRemoteUser();
         this.manager = userManager;
    }


    public void persistValue(String key, String value){
        if(!this.isValidSettingsKey(key))
            return;
        String was;
        // An identical value skips the write. A differing one is removed before the put; an empty
        // current value is treated as absent.
        if((was = this.safeGetValue(key)).length() > 0 ){
            if(was.equals(value))
                return;
            this.props.remove(key);
        }
        this.props.put(key, value);
    }

    public String getPersisted(String key){
        return this.isValidSettingsKey(key) ? this.safeGetValue(key) : "";
    }

    public void remPersisted(String key){
        if(!this.isValidSettingsKey(key))
            return;
        if(this.props.get(key) != null){
            this.props.remove(key);
        }
    }

    public void persistUsrVal(String key, String value){
        if(usrname == null || !this.isValidSettingsKey(key))
            return;
        // For example, user "u1" and key "mode" give "u1.~.mode".
        key = String.format("%s.~.%s", usrname, key);
        String was;
        if((was = this.safeGetValue(key)).length() > 0 ){
            if(was.equals(value))
                return;
            this.props.remove(key);
        }
        this.props.put(key, value);
    }

    public String usrPersisted(String key){
        if(usrname == null || !this.isValidSettingsKey(key))
            return "";
        return this.safeGetValue(String.format("%s.~.%s", usrname, key));
    }

    public void remUserValue(String key){
        if(usrname == null || !this.isValidSettingsKey(key))
            return;
        key = String.format("%s.~.%s", usrname, key);
        if(this.props.get(key) != null){
            this.props.remove(key);
        }
    }

    public boolean setPersistenceForLogginUser(){
        this.userkey = this.manager.getRemoteUserKey();
        this.usrname = this.manager.getRemoteUsername();
        return true;
    }

    /**
     * The admin check uses the currently selected user. After switching to a non-admin, any
     * further switch needs credentials.
     */
    public boolean setPersistenceForUser(String username){
        if(this.manager.isSystemAdmin(this.userkey)){
            if(this.manager.resolve(username) != null){
                this.userkey = this.manager.getUserProfile(this.usrname = username).getUserKey();
                return true;
            }
            return false;
        }else{
            // non-admins must supply "name:password" credentials
            if(username.contains(":")){
                String usr[] = username.split(":");
                if(this.manager.authenticate(usr[0], usr[1])){
                    this.userkey = this.manager.getUserProfile(this.usrname = usr[0]).getUserKey();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each call reads the profile again. The TestCenter account is the user's email.
     */
    public static class UserMapping {

        private UserManager manager;
        private UserKey userkey;

        public String atlassianUserAccount(){
            return this.manager.getUserProfile(this.userkey).getUsername();
        }

        public String testCenterUsrAccount(){
            return this.manager.getUserProfile(this.userkey).getEmail();
        }

        public UserMapping(UserKey key, UserManager mngr){
            this.manager = mngr;
            this.userkey = key;
        }

    }

    public UserMapping currentUser(){
        return new UserMapping(this.userkey, this.manager);
    }


}
