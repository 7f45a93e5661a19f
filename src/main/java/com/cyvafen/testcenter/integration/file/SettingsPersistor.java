/*
 * Reads and writes string settings in one plugin-settings namespace, either globally or scoped to
 * a user selected for the current thread. The global and per-user methods both refuse keys
 * containing ".~.", so key text cannot reach another user's entries, and missing or refused values
 * read as "". The user comes from the current remote user or from setPersistenceForUser, where an
 * admin may name any user and anyone else must pass a credential check. currentUser exposes the
 * selected user as a UserMapping.
 */
package com.cyvafen.testcenter.integration.file;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

/**
 * Stores global keys and per-user keys, the latter as "<username>.~.<key>", in one plugin settings
 * namespace. The selected user is kept per thread, as each request selects its own.
 */
public class SettingsPersistor {
    private PluginSettings props;
    private UserManager manager;
    private UserProfile profile;
    /**
     * The constructor sets these only for the thread that runs it; every other thread sees null
     * until setPersistenceForLoggedInUser or setPersistenceForUser runs on that thread.
     */
    private final ThreadLocal<UserKey> userkey = new ThreadLocal<UserKey>();
    private final ThreadLocal<String> usrname = new ThreadLocal<String>();

    private boolean isValidSettingsKey(String key){
        return !key.contains(".~.");
    }

    private String safeGetValue(String key){
        Object obj = this.props.get(key);
        // Absent values become "", so callers cannot tell a missing key from a stored empty
        // string.
        return obj != null ? obj.toString() : "";
    }

    public SettingsPersistor (PluginSettingsFactory pluginSettingsFactory) {
         this.props = pluginSettingsFactory.createSettingsForKey("squish-confluence-integration-persistence");
         // Without a UserManager no user can be selected: the per-user methods do nothing or
         // return "", and both selection methods return false.
         this.usrname.set(null);
         this.userkey.set(null);
         this.profile = null;
         this.manager = null;
    }

    public SettingsPersistor (PluginSettingsFactory pluginSettingsFactory, UserManager userManager) {
         this.props = pluginSettingsFactory.createSettingsForKey("squish-confluence-integration-persistence");
         this.usrname.set(userManager.getRemoteUsername());
         this.userkey.set(userManager.getRemoteUserKey());
         this.profile = userManager.getRemoteUser();
         this.manager = userManager;
    }


    public void persistValue(String key, String value){
        if(!this.isValidSettingsKey(key))
            return;
        String was;
        // An unchanged value skips the write; a different non-empty value is removed before the
        // new one is put, and an empty stored value is overwritten directly.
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
        if(usrname.get() == null || !this.isValidSettingsKey(key))
            return;
        // For user "u1" and key "theme" this becomes "u1.~.theme".
        key = String.format("%s.~.%s", usrname.get(), key);
        String was;
        if((was = this.safeGetValue(key)).length() > 0 ){
            if(was.equals(value))
                return;
            this.props.remove(key);
        }
        this.props.put(key, value);
    }

    public String usrPersisted(String key){
        if(usrname.get() == null || !this.isValidSettingsKey(key))
            return "";
        return this.safeGetValue(String.format("%s.~.%s", usrname.get(), key));
    }

    public void remUserValue(String key){
        if(usrname.get() == null || !this.isValidSettingsKey(key))
            return;
        key = String.format("%s.~.%s", usrname.get(), key);
        if(this.props.get(key) != null){
            this.props.remove(key);
        }
    }

    public boolean setPersistenceForLoggedInUser(){
        if(this.manager == null)
            return false;
        this.userkey.set(this.manager.getRemoteUserKey());
        this.usrname.set(this.manager.getRemoteUsername());
        return true;
    }

    public boolean setPersistenceForUser(String username){
        if(this.manager == null)
            return false;
        // The admin check uses the user already selected on this thread, so an admin can switch to
        // any user that resolve finds without giving a password.
        if(this.manager.isSystemAdmin(this.userkey.get())){
            if(this.manager.resolve(username) != null){
                this.usrname.set(username);
                this.userkey.set(this.manager.getUserProfile(username).getUserKey());
                return true;
            }
            return false;
        }else{
            // non-admins must supply "name:password" credentials; the password may hold a colon
            if(username.contains(":")){
                // For "u1:pa:ss" the limit of 2 gives the name "u1" and the password "pa:ss".
                String usr[] = username.split(":", 2);
                if(this.manager.authenticate(usr[0], usr[1])){
                    this.usrname.set(usr[0]);
                    this.userkey.set(this.manager.getUserProfile(usr[0]).getUserKey());
                    return true;
                }
            }
        }
        // Reached when the text has no colon or authentication fails; the earlier selection then
        // stays in place.
        return false;
    }

    /**
     * Pairs a user key with the manager and looks up the profile again on every call;
     * testCenterUsrAccount returns that profile's email address.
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
        // Wraps the key selected on the calling thread, which is null if none has been selected
        // there.
        return new UserMapping(this.userkey.get(), this.manager);
    }


}
