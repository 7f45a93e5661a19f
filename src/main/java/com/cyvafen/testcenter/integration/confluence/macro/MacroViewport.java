package com.cyvafen.testcenter.integration.confluence.macro;

import com.cyvafen.testcenter.integration.file.PluginErrorHandler;
import com.cyvafen.testcenter.integration.file.SettingsPersistor;
import com.cyvafen.testcenter.integration.http.TestcenterHttpClient;
import com.cyvafen.testcenter.integration.test.Test;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Encapsulates information about where macro is instantiated. It sets up TestCenterHttpClient
 * to be used for communication with TestCenter server as well as parses and stores runtime
 * flags and values passed to the macro. Generates output (display viewport component) used
 * as a view of part/section confluence page that is being edited by a macro. By default the
 * viewport format is sort of information table that holds information about test in several
 * fields. Macro can be forced to a single element usually with a type dependent icon.
 */
public class MacroViewport {
	public TestcenterHttpClient http; //< http client to be used to connect to TestCenter-server
	public PluginErrorHandler error;  //< logging and error handling interface for macro
	private SettingsPersistor settings; //< settings store, also passed to the http client

	private InfoTableView info;       //< viewport generator for information table view variant
	private int tooltipFlags;         //< tool tip data display flags value (flag = byte/bit = display option)
	private StringBuffer buffer;       //< used to build viewport content string
	private boolean canPrint;         //< indicates whether viewport content is available for output
	private boolean locked;           //< indicates error usually on config where no viewport display mode can be processed
	
	private boolean Inline;           //< inline mode indicating flag  
	private boolean isIcon;           //< icon mode indicating flag
	private String out;               //< viewport display raw content (usually encoded html)
	private String err;               //< log/error output collector string (usually encoded html)
	private String tip;               //< tool tip output collector string (usually encoded html)

	private View Mode; 
	//current viewport display mode
	
	private String Link;              //< tag member collector for the URL to the TestCenter test summary page
	private String Color;             //< status class name used for the viewport link element
	private String IconSize;          //< icon path segment used in icon modes, derived from settings 
	private String Floating;          //< Inline mode float html code  
	

	/**
	 * Viewport display modes.
	 * @see InfoTableView
	 *      and MacroViewport.getFrameHTML for implementational details.
	 */
	public enum View {
		Info, Text, Badge, SmallIcon, LargeIcon, InlineText, InlineBadge, InlineIcon, ERROR
	}

	public enum Msg {
		Short, Full, Debug
	}

	public static class StringResources {
		public static final class messages {
			public static final String OnPasswordReset =
					"...You'll now will have to re-register by login</br>password for any further usage of this macro."; 
			public static final String OnPluginReset =
					"...Plugin now is in need to be configured by administration </br>via the plugin configuration page.";
			public static final String[] ConfigurationMsg = new String[] {
					"<span class='FAIL'>Configuration</span>",
					"...please contact your system administration to configure</br>the '<span class='PASS'>{Testcenter}</span>' macro for your TestCenter-server!",
					""};
			private static final String[] RequirePasswordMsg = new String[] {
					"<span class='SKIP'>RequirePassword</span>", "click this link and",
					"close the dialog by 'Save' button down below and then save that content you're currently working on. On that content then click the '<span class='SKIP'>RequirePassword</span>' link to",
					"To enable the {<span class='PASS'>testcenter</span>} macro, %s enter your Test Center login password." };			
			public static String RequirePassword(Msg type) {
				return type == Msg.Short ? RequirePasswordMsg[Msg.Short.ordinal()]
						: String.format(RequirePasswordMsg[3], RequirePasswordMsg[type.ordinal()]);
			}
			public static String Configuration(Msg type) {
				return ConfigurationMsg[type.ordinal()];
			}
		}

		public static final class linkurls {
			public static final String TestCenterDoku =
					"https://docs.vendor.example/testcenter/confluence.html' target='_top";
			public static final String ConfigurationPage =
					"javascript:TestcenterIntegrationConfiguration.openConfigurationPage()' target='_top";
			public static final String PromptForPassword =
					"javascript:TestcenterConfluenceIntegration.promptUserForTestCenterLogin()";
		}

		public static final class viewframe {
			public static final String StatusBadge = "<img class='editor-inline-macro' src='/confluence/plugins/servlet/status-macro/placeholder?title=%s&amp;colour=%s' data-macro-name='status' data-macro-parameters='colour=%s|title=%s' data-macro-schema-version='1' width='88' height='18'>";
			
			public static final String InstanceID = "<script>\nvar thisMacroInstanceID = TestcenterConfluenceIntegration.generateMacroInstanceID().toString();\nvar instantDebugLog;</script>\n<div class='Testcenter'><div id='DUMMY_ELEMENT'></div></div>\n<script>\ndocument.getElementById('DUMMY_ELEMENT').parentElement.innerHTML = \"";
			public static final String FloatingView = 
					"<span class='Testcenter'><a href='%s'><span id='RESULTICON'> </span></a>";
			public static final String FloatingTool = 
					"<span class='TestsToolTip'><span id='TOOLTIPTEXT'></span></span>";
			public static final String FloatingViewHook =
					"document.getElementById('RESULTICON').parentElement.innerHTML = \"%s\";\n";
			public static final String FloatingToolHook = 
					"document.getElementById('TOOLTIPTEXT').parentElement.innerHTML = \"%s\";\n";

			public static final String TEXTelement = "<span id='Testcenter_ViewPort_\"+thisMacroInstanceID+\"'></span></a>";
			public static final String ICONpicture = "<img %%ssrc='\"+TestcenterConfluenceIntegration.getImageResourceUrl('%s','%s.png')+\"' alt='%s'/>";
			public static final String TOOLTIPview = "<span class='TestsToolTip' id='Testcenter_TestsToolTip_\"+thisMacroInstanceID+\"'></span>";
			public static final String ERRORoutput = "<div id='Testcenter_ErrorOut_\"+thisMacroInstanceID+\"'";				
			public static final String ERRORdbgON  = " onclick='javascript:instantDebugLog()'><span class='PASS'>show log</span>";
			public static final String ERRORdbgOFF = ">";				
			public static final String ClosingTag = "</div>\\n</div>\";\n</script>\n";
		}
	}

	private String createContentSetter(String elementSuffix) {
		return String.format("document.getElementById( \"Testcenter_%s_\" + thisMacroInstanceID ).innerHTML=", elementSuffix);
	}

	/**
	 * Macro viewport frame generator. The frame consists of a dummy element whose parent's
	 * innerHTML gets replaced by the viewport elements. Each element is identified by the
	 * per-instance value 'thisMacroInstanceID'.
	 * @return StringBuffer that holds the frame html.
	 */
	private StringBuffer createOutputFrame() {
		StringBuffer output = new StringBuffer(StringResources.viewframe.InstanceID);
		if (Mode != View.Info)
			output.append(String.format("<a href='%s' class='%s'>", Link, Color));
		else
			info.renderTableHead(output);
		output.append(StringResources.viewframe.TEXTelement);
		if (!tip.isEmpty())
			output.append(StringResources.viewframe.TOOLTIPview);
		output.append(StringResources.viewframe.ERRORoutput);
		output.append(error.isInstantDebug() ? StringResources.viewframe.ERRORdbgON : StringResources.viewframe.ERRORdbgOFF);
		if (Mode == View.Info)
			info.renderTableBody(output);
		output.append(StringResources.viewframe.ClosingTag);
		return output;
	}

	/**
	 * Prepares test link by appending the html <i>target</i> attribute opening the link
	 * in a new tab. Relative links get the TestCenter base URL prepended.
	 *
	 * @param linkURL is the string to be converted and prepared.
	 * @return String prepared URL, or empty string if the viewport is locked.
	 */
	private String prepareBackLink(String linkURL) {
		if (locked)
			return ""; 
		linkURL = String.format("%s' target='_blank", linkURL);
		return linkURL.startsWith("http")?linkURL:http.getTestCenterBaseURL() + linkURL;
	}

	/**
	 * Constructs 'status' macro code. <p>
	 * @param result test result value, which also selects the badge colour.
	 * @return string that is ready to be added to a confluence page content. Contained macro will 
	 *         render a status macro colored badge element.
	 */
	private String createStatusMacro(Test.RESULT result) {
		String colour = null;
		switch(result) {
			case PASS: colour = "Green"; break;
			case FAIL: colour = "Red"; break;
			case WARN: colour = "Yellow"; break;
			case SKIP: colour = "Blue"; break;
		}
		setViewElementColor(result.toString());
		return String.format(StringResources.viewframe.StatusBadge,result,colour,colour,result);
	}

	/**
	 * Removes the current user's persisted TestCenter data and drops the user from the plugin user list.
	 */
	public void resetPerUserData() {
		String usr = settings.currentUser().atlassianUserAccount();
		settings.remUserValue("testcenter.user");
		settings.remUserValue("testcenter.pass");
		settings.remUserValue("testcenter.auth");
		settings.remUserValue("testcenter.last");
		settings.remUserValue("testcenter.host");

        StringBuffer userlistbuilder = new StringBuffer();
        String[] userlist = settings.getPersisted("plugin.users").split(",");
        for (int i=0; i< userlist.length; i++)
                if (userlist[i].length()>0)
                        if (!userlist[i].equals(usr)) {
                                userlistbuilder.append(userlist[i]);
                                userlistbuilder.append(',');
                        }
        settings.persistValue("plugin.users", userlistbuilder.toString());

		// link prompts the user for login again
		Link = StringResources.linkurls.PromptForPassword;
		setViewElementText("User data removed");
		setViewElementDebug(StringResources.messages.OnPasswordReset);
		setMode(View.ERROR);
	}

	/**
	 * Clears the project name cache of the http client.
	 */
	public void resetProjectNames() {
		http.clearProjectNameCache();
	}

	/**
	 * Indicates whether the viewport is usable.
	 * @return boolean, false if viewport setters have been locked due an error, true otherwise.
	 */
	public boolean ok() {
		return getMode()!=View.ERROR;
	}

	/**
	 * Viewport constructor. Reads tooltip and mode parameters from the macro parameters and
	 * sets up the http client from the persisted settings.
	 *
	 * @param map macro parameters
	 * @param pluginSettings settings store for the current user
	 * @param pluginErrors error handler for the current user
	 * */
	public MacroViewport ( Map<String,String> map, SettingsPersistor pluginSettings, PluginErrorHandler pluginErrors )
	{
		String host, link, usrPass, usrAuth, user;
		error = pluginErrors;
		settings = pluginSettings;
		settings.setPersistenceForLoggedInUser();

		Floating = null;
		IconSize = "24";
		canPrint = false;
		Inline = false;
		isIcon = false;
		Color = "SKIP";
		err = "";
		out = "";

		// process tool tip info
		if (map.get("Tooltip")==null) {
			tip = "None";
			tooltipFlags=TooltipPopup.Info.None;
		} else
			tip = map.get("Tooltip");
		logDebugMessage("MacroViewport(): Tooltip: "+tip);

		if (tip.contains("FullInfo"))
			tooltipFlags = TooltipPopup.Info.Full;
		else {
			tooltipFlags = tip.contains("Name")?TooltipPopup.Info.Name:TooltipPopup.Info.None;
			tooltipFlags = tip.contains("Date")?tooltipFlags | TooltipPopup.Info.Date:tooltipFlags;
			tooltipFlags = tip.contains("Batch")?tooltipFlags | TooltipPopup.Info.Batch:tooltipFlags;
			tooltipFlags = tip.contains("Label")?tooltipFlags | TooltipPopup.Info.Label:tooltipFlags;
			tooltipFlags = tip.contains("Project")?tooltipFlags | TooltipPopup.Info.Project:tooltipFlags;
		}
		tip="";
		logDebugMessage(String.format("ToolTip: flags value is: %s",tooltipFlags));


        Link =  settings.getPersisted("testcenter.help");
        if ( Link.length()==0 ) Link = StringResources.linkurls.TestCenterDoku;

        // global plugin configuration
        host =   settings.getPersisted("testcenter.host");
        link =   settings.getPersisted("testcenter.link");
        user =   settings.currentUser().testCenterUsrAccount();
        usrPass= settings.usrPersisted("testcenter.pass");

        if (isDebug()) {
        	error.logDebugMessage(String.format("getPersisted(testcenter.host) == %s",host));
        	error.logDebugMessage(String.format("getPersisted(testcenter.link) == %s",link));
		}

		if ( host.length()==0 )
		{
			// plugin is not configured yet
			setViewElementTool(StringResources.messages.Configuration(Msg.Full));
			setViewElementError(StringResources.messages.Configuration(Msg.Short));
			setMode(View.ERROR);
            Link =  StringResources.linkurls.ConfigurationPage;  // link to plugin configuration page
			return;
		}

        // a user specific host overrides the global one
        String userSpecific = settings.usrPersisted("testcenter.host");
        if (userSpecific.length()>0) host = userSpecific;

        if (isDebug()) error.logDebugMessage(String.format("currentUser().TestCenterUser: %s",user));

		// no password stored for the user: ask for login
		if ( usrPass.length()==0 )
		{
			setViewElementTool(StringResources.messages.RequirePassword("Page".equals(map.get("State"))?Msg.Full:Msg.Debug));
			setViewElementError(StringResources.messages.RequirePassword(Msg.Short));
			setMode(View.ERROR);
           Link =  StringResources.linkurls.PromptForPassword;
			return;
		} else {

            usrAuth =  settings.usrPersisted("testcenter.auth");
            if (usrAuth.length()==0)  // no auth token stored: login with user and password
            	http = new TestcenterHttpClient(host, user, usrPass, settings, error);
            else {                       // use the stored auth token
            	http = new TestcenterHttpClient(host, usrAuth, settings, error);
            }

            if (wasError()) {
				setMode(View.ERROR);
				return;
            }

            if (isDebug()) {
	            error.logDebugMessage(String.format("usrPersisted(testcenter.host) == %s",settings.usrPersisted("testcenter.host")));
	            error.logDebugMessage(String.format("usrPersisted(testcenter.user) == %s",settings.usrPersisted("testcenter.user")));
            }
		}

		if ( map.get("Mode")==null ) // the default modus from macro browser
			Mode = View.Info;
		else {
			final String mode = map.get("Mode"); // process the Mode given in macro parameters
			Inline = mode.startsWith("Inline");
			isIcon = mode.endsWith("Icon");
			switch (mode) {
			case "Info": Mode = View.Info; break;
			case "Text": Mode = View.Text; break;
			case "Badge": Mode = View.Badge; break;
			case "SmallIcon": Mode = View.SmallIcon; break;
			case "LargeIcon": Mode = View.LargeIcon; break;
			case "InlineIcon": Mode = View.InlineIcon; break;
			case "InlineText": Mode = View.InlineText; break;
			case "InlineBadge": Mode = View.InlineBadge; break;
			default: Mode = View.ERROR;
			}
			if (isIcon) {
				IconSize = settings.getPersisted(mode); // icon path is persisted per mode
				if (IconSize.length()==0) {
					IconSize = Inline?"thick/16":mode.startsWith("Small")?"thick/24":"thin/48";
					settings.persistValue(mode, IconSize);
				}
			}
		}
		logDebugMessage(String.format("MacroiViewport(): Mode is: '%s'",Mode.toString()));
	}

	/**
	 * Sets the viewport content from the given test result, depending on the viewport mode.
	 * On error the viewport shows an 'Encoding' error.
	 * @param test - current test whose result is to be shown.
	 * @return boolean flag sign indicating alright or error result.
	 */
	public boolean setTestResult(Test test)
	{
		if (locked)
			return false;
		Test.RESULT testResult = test.getResult();
		String result = testResult.toString();
		String content = "";

		if (isIcon) {
			content = String.format(StringResources.viewframe.ICONpicture,IconSize,result,result);
		}
		else
		if (Mode.toString().endsWith("Badge")) {
			content = createStatusMacro(testResult);
		}
		else {
			content = result;
			setViewElementColor(result); // result gets wrapped in a span with the result's class
			content = String.format("%%s<span class='%s'>%s</span>",Color,content);
		}

		String link;
		if (isDebug()) {			// log the link to the TestCenter summary page in debug mode
			link = http.getTestCenterLinkURL(test);
			logDebugMessage(link);
			link = prepareBackLink(link);
		}
		else
			link = prepareBackLink(http.getTestCenterLinkURL(test));

		if (!wasError()) {
			if (Mode==View.Info) // select view component and setup view content dependent on viewport mode
				info = new InfoTableView(test,link);
			else
				Link = link;
			if (Inline) {
				Link = link;
				setFloatingViewText(String.format(content,isIcon?"class='InlineResulticon' ":""),TooltipPopup.createHtml(test,tooltipFlags));
			} else {
				setViewElementText(String.format(content,""));
				setViewElementTool(TooltipPopup.createHtml(test,tooltipFlags));
			}
		}
		else
			setViewElementError("Encoding");

		return !wasError();
	}

	/**
	 * Sets floating view content used by inline modes: a link holding the result element and
	 * an optional tooltip element, both filled by a script.
	 * @param result html of the result element
	 * @param tooltip html of the tooltip, may be null
	 */
	private void setFloatingViewText(String result, String tooltip) {
		if (locked)
			return;

		if ( (canPrint = result.length()>0) )	{
			tooltip = tooltip==null?"":tooltip;
			StringBuffer inlineElm = new StringBuffer(String.format(StringResources.viewframe.FloatingView,Link));
			if (tooltip.length()>0)
				inlineElm.append(StringResources.viewframe.FloatingTool);
			inlineElm.append("<script>");
			inlineElm.append(String.format(StringResources.viewframe.FloatingViewHook,result.replace("\n","\\n")));
			if (tooltip.length()>0)
				inlineElm.append(String.format(StringResources.viewframe.FloatingToolHook,tooltip.replace("\n","\\n")));
			inlineElm.append("</script>");
			Floating = inlineElm.toString();
		}
		else
			canPrint = Mode!=View.Text;
	}

	/**
	 * Sets the content of the viewport output element.
	 * @param outputText html content of the output element.
	 */
	public void setViewElementText(String outputText)
	{
		if (locked) return;

		if ( (canPrint = outputText.length()>0) )
			out = "<script>\n" +
			          createContentSetter("ViewPort") + String.format("\"%s\";\n</script>\n" , outputText.replace("\n","\\n"));
		else
			canPrint = Mode!=View.Text;


	}

	/**
	 * Sets the content of the error output element and switches the viewport to error mode.
	 * With instant debug enabled the content is set by the 'instantDebugLog' function.
	 */
	private void setViewElementDebug(String errorText)
	{
		if (errorText.length()>0) {
			boolean dbg = error.isInstantDebug();
			err = String.format("<script>\n%s%s%s"
					,dbg ? "instantDebugLog = function setDebugLogData() { " : "",
					createContentSetter("ErrorOut"),
					String.format("\"%s\";\n%s</script>\n"
					,errorText.replace("\n","\\n").replace("\"","\\\"")
					,dbg?"};\n":"")
			);
			setMode(View.ERROR);
		}
	}

	/**
	 * Generates tooltip placing html code or cleanup if empty string is given.
	 * @see #createOutputFrame
	 * @param tooltipText string the tool elements update content. An 'null' value does nothing,
	 *        'empty string' clean-up any tool tip html code.
	 */
	public void setViewElementTool(String tooltipText) {
		if (locked) return;
		if (tooltipText!=null)
			if (tooltipText.isEmpty())
				tip = "";
			else
				tip = String.format("<script>\n%s\"%s\";\n</script>\n"
						, createContentSetter("TestsToolTip")
						, tooltipText.replace("\n","\\n").replace("\"","\\\""));
	}

	/**
	 * Shows an error message in the viewport. The error output gets the instant log if instant
	 * debug is enabled, the last error otherwise.
	 * @param msgText message shown in the viewport output element.
	 */
	public void setViewElementError(String msgText) {
		setViewElementColor("FAIL");
		if ( error.isInstantDebug() ) {
			setViewElementText(msgText);
			setViewElementDebug(getInstantLog());
		}
		else {
			setViewElementText(msgText);
			setViewElementDebug(String.format("<span class='FAIL'>%s</span>",getError()));
		}
	}

	/**
	 * Sets the class name used for the viewport link element.
	 * @param resultName is the class name, usually a test result name.
	 */
	public void setViewElementColor(String resultName) {
		Color = resultName;
	}

	/**
	 * Sets current viewport mode. View.ERROR switches the viewport to text mode and locks it,
	 * so later mode changes and viewport setters have no effect.
	 * @param mode View enumeration value to be associated with viewport processing
	 */
	public void setMode(View mode) {
		if (locked) return;
		if(mode == View.ERROR) {
			mode = View.Text;  // error content is rendered as text
			locked = true; // and finally lock any functional component
		}
		Mode = mode;
	}

	/**
	 * Returns the current view mode of this viewport.
	 * @return View.ERROR if the viewport is locked, the current mode otherwise.
	 */
	public View getMode() {
		return locked?View.ERROR:Mode;
	}


	/**
	 * Provides the current link as URL, without the html attribute text appended to it.
	 *
	 * @return URL of the current link or <b>null</b> if it is malformed.
	 */
	public URL getTestPageURL()
	{
		try
		{
			return new URL( Link.split( "'" )[0] );
		}
		catch (MalformedURLException ex)
		{
			error.logDebugMessage(String.format("getTestPageURL()-> MalformedURLException: %s", ex.getMessage()));
			return null;
		}
	}

	/**
	 * HTML frame generation method. Inline modes return the floating html. Otherwise pending
	 * errors are put into the viewport before the frame and its element contents are composed.
	 * @return string is the html of the viewport macros content.
	 */
	public String getFrameHTML()
	{
		if ( Floating != null)
			return Floating;
		if (wasError()) {
			setViewElementText(getErrors()); // error trace
			setViewElementTool(getError());  // Show compacted error string in tooltip
			setViewElementError("PluginError");
		}
		if (Mode != View.ERROR) {
			if ( !canPrint  ) {    // no content to show
				setViewElementTool(getError());
				setViewElementError("PluginError");
			}
			if ( error.isInstantDebug() )
				setViewElementDebug(error.getInstantLog());
		}

		// compose html code from 'frame' viewer with any String content given
		this.buffer = createOutputFrame();
		this.buffer.append(out);
		this.buffer.append(tip);
		this.buffer.append(err);

		return this.buffer.toString();
	}

	/** Proxy method for settings.persistValue()
	 * @param key is the settings key
	 * @param val is the settings value being associated with key */
	public void persistValue(String key, String val) {
		settings.persistValue(key, val);
	}
	/** Proxy method for settings.remPersisted()
	 * @param key is the settings key which key-value entry to be erased. */
	public void remPersisted(String key) {
		settings.remPersisted(key);
	}
	/** Proxy method for settings.getPersisted()
	 * @param key is the settings key which value to be retrieved. */
	public String getPersisted(String key) {
		return settings.getPersisted(key);
	}

	/** Proxy method for error.wasError() */
	public boolean wasError() { return error.wasError(); }
	/** Proxy method for error.setError() */
	public void setError(String msg) { error.setError(msg); }
	/** Proxy method for error.getError() */
	public String getError() { return error.getError(); }
	/** Proxy method for error.getErrorTrace() */
	public String getErrors() { return error.getErrorTrace(); }
	/** Proxy method for error.isDebug() */
	public boolean isDebug() { return error.isDebug(); }
	/** Proxy method for error.logDebugMessage() */
	public void logDebugMessage(String debugMessage) { error.logDebugMessage(debugMessage); }
	/** Proxy method for error.getInstantLog() */
	public String getInstantLog() { return error.getInstantLog(); }
	/** Proxy method for error.enableInstantDebug() */
	public void enableInstantDebug() { error.enableInstantDebug(); }
}
