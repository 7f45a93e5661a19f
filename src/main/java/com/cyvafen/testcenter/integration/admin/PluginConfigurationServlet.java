/*
 * Serves the admin configuration page and applies settings changes sent to it as GET query
 * parameters. doGet admits only a system administrator and sends anyone else to the login page
 * with the current URL. When the query carries this instance's token, doGet splits it on '&' and
 * normalises each pair through parameterCheck. It then writes icon settings, a user mapping or the
 * shared host, and the debug flags through the one SettingsPersistor, whose setPersistenceFor...
 * calls come before the writes they govern.
 */
package com.cyvafen.testcenter.integration.admin;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.cyvafen.testcenter.integration.file.PluginErrorHandler;
import com.cyvafen.testcenter.integration.file.SettingsPersistor;
import com.cyvafen.testcenter.integration.rest.PluginConfigurationAPI;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PluginConfigurationServlet extends HttpServlet
{
    private final LoginUriProvider loginUriProvider;
    private final UserManager userManager;
    private final TemplateRenderer renderer;
    private SettingsPersistor settings;
    /**
     * Made once when the servlet is constructed, so a page rendered before a new instance was
     * created holds a token the new instance rejects.
     */
    private final String token = UUID.randomUUID ().toString ();   // each form carries it: a changing request without it is refused
    private PluginErrorHandler error;

    public PluginConfigurationServlet ( UserManager userManager, LoginUriProvider loginUriProvider, TemplateRenderer renderer
                                      , PluginSettingsFactory pluginSettingsFactory )
    {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        // The error handler and the REST API below receive this same SettingsPersistor instance.
        settings = new SettingsPersistor ( pluginSettingsFactory, userManager );
        error = new PluginErrorHandler ( settings );

        PluginConfigurationAPI.InitRestAPI(settings);                   // setup the REST API
    }

    /**
     * Deletes the five testcenter.* values for the user, then rebuilds plugin.users without that
     * name, each kept entry followed by a comma and empty entries dropped: "carl,bob,alice," minus
     * bob gives "carl,alice,". Nothing changes unless setPersistenceForUser returns true, and the
     * list is rewritten only when setPersistenceForLoggedInUser also returns true.
     */
    private void removeUserMapping ( String usr )
    {
        if ( settings.setPersistenceForUser ( usr ) )
        {
            settings.remUserValue ( "testcenter.user" );
            settings.remUserValue ( "testcenter.pass" );
            settings.remUserValue ( "testcenter.auth" );
            settings.remUserValue ( "testcenter.last" );
            settings.remUserValue ( "testcenter.host" );

            if ( settings.setPersistenceForLoggedInUser ( ) )           // remove from user list
            {
                StringBuffer userlistbuilder = new StringBuffer ();
                String[] userlist = settings.getPersisted( "plugin.users" ).split( "," );
                for ( int i = 0; i < userlist.length; i++ )
                {
                    if ( userlist[ i ].length () > 0 && !userlist[ i ].equals ( usr ) )
                    {
                        userlistbuilder.append( userlist[ i ] );
                        userlistbuilder.append( ',' );
                    }
                }
                settings.persistValue ( "plugin.users", userlistbuilder.toString () );
            }
        }
     }

    /**
     * Stores host and email for the user and prepends the name to plugin.users when no entry
     * matches it exactly: adding carl to "bob,alice," gives "carl,bob,alice,". The host is null
     * when the request had no central-url. The closing setPersistenceForLoggedInUser call runs
     * before doGet's later debug writes.
     */
    private void storeUserMapping ( String username, String userhost, String usereml )
    {
        if ( settings.setPersistenceForUser ( username ) )
        {
            settings.persistUsrVal ( "testcenter.host", userhost );
            settings.persistUsrVal ( "testcenter.user", usereml );

            String pluginUsers = settings.getPersisted( "plugin.users" );
            String[] userlist = pluginUsers.split( "," );
            boolean exists = false;
            for ( int i = 0; i < userlist.length; i++ )
            {
                if ( userlist[ i ].length () > 0 && userlist[ i ].equals ( username ) )
                {
                    exists = true;
                    break;
                }
            }
            if ( exists == false )
            {
                settings.persistValue ( "plugin.users", String.format( "%s,%s", username, pluginUsers ) );
            }
            settings.setPersistenceForLoggedInUser ( );
        }
    }

    /**
     * Splits one raw pair at the first '=' into {key, value} and normalises the value per key. A
     * pair without '=' gets an empty value, so index 1 can always be read. Other keys, such as
     * atl_token, come back as split and doGet ignores them.
     */
    private String[] parameterCheck ( String parameter )
    {
        String[] val = parameter.split ( "=", 2 );
        if ( val.length == 1 )
        {
            val = new String[]{ val[ 0 ], "" };
        }
        switch ( val[ 0 ] )
        {
            case "central-url":
                if ( val.length > 1 )
                {
                    if ( !val[ 1 ].startsWith ( "http" ) )
                    {
                        val[ 1 ] = String.format ( "http://%s", val[ 1 ] );
                    }
                    val[ 1 ] = URLDecoder.decode ( val[ 1 ] );
                }
                else
                    val = new String[]{ val[ 0 ], "" };
                break;

            case "central-user":
                if ( val.length > 1 )
                {
                    // Only %40 is decoded, so a%40b becomes a@b while any other escape stays as
                    // sent.
                    val[ 1 ] = val[ 1 ].replace ( "%40", "@" );
                }
                else return new String[]{ val[ 0 ], "" };
                break;

            case "atlas-user":
                if ( val.length == 1 )
                {
                    return new String[]{ val[ 0 ], "" };
                }
                break;

            case "smallicon":
            case "largeicon":
            case "inlineicon":
                // Only sizes 16, 24, 32, 48 and 64 survive. Anything else, such as 20, abc or an
                // empty value, becomes null, and doGet then skips that icon.
                int size = 0;
                try
                { size = Integer.parseInt( val[ 1 ], 10 ); }
                catch ( NumberFormatException ex )
                { size = 0; }
                if ( size != 16 && size != 24 && size != 32 && size != 48 && size != 64 )
                {
                    val[ 1 ] = null;
                }
                break;

            case "large-thick":
                // A ticked checkbox sends "on", and any other value selects thin. The result is a
                // "Key=style/" prefix that doGet later joins with the size.
                val[ 1 ] = val[ 1 ].equals ( "on" ) ? "LargeIcon=thick/" : "LargeIcon=thin/";
                break;

            case "small-thick":
                val[ 1 ] = val[ 1 ].equals ( "on" ) ? "SmallIcon=thick/" : "SmallIcon=thin/";
                break;

            case "inline-thick":
                val[ 1 ] = val[ 1 ].equals ( "on" ) ? "InlineIcon=thick/" : "InlineIcon=thin/";
                break;

            case "plugin-debug":
                if ( val.length > 1 )
                {
                    val[ 1 ] = val[ 1 ].equals ( "on" ) ? "true" : "false";
                }
                else return new String[]{ val[ 0 ], "false" };
                break;
        }
        return val;
    }

    @Override
    public void doGet ( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
    {
        String admin = userManager.getRemoteUsername ( request );
        if ( admin != null && userManager.isSystemAdmin ( admin ) )
        {
            String query = request.getQueryString ();
            // Settings change only when a query exists and its atl_token equals this instance's
            // token. Otherwise the page is just rendered.
            if ( query != null && token.equals ( request.getParameter ( "atl_token" ) ) )
            {
                settings.setPersistenceForLoggedInUser ( );
                // A null means the parameter was not sent. dbg starts as "false" because an
                // unticked checkbox sends nothing.
                String srv = null, usr = null, eml = null, dbg = "false";
                String[] ico = { "SmallIcon=thin/", null, "LargeIcon=thin/", null, "InlineIcon=thin/", null };   // a style not sent is thin

                // Values are not URL-decoded here, and a repeated key lets its last occurrence
                // win.
                String[] queryParameters = query.split ( "&" );
                String[] keyValue;
                for ( int i = 0; i < queryParameters.length; i++ )
                {
                    keyValue = parameterCheck ( queryParameters[ i ] );
                    switch ( keyValue[ 0 ] )
                    {
                        case "central-url":
                            srv = keyValue[ 1 ];
                            break;

                        case "atlas-user":
                            usr = keyValue[ 1 ];
                            break;

                        case "central-user":
                            eml = keyValue[ 1 ];
                            break;

                        case "plugin-debug":
                            dbg = keyValue[ 1 ];
                            break;

                        case "smallicon":
                            ico[ 1 ] = keyValue[ 1 ];
                            break;

                        case "largeicon":
                            ico[ 3 ] = keyValue[ 1 ];
                            break;

                        case "inlineicon":
                            ico[ 5 ] = keyValue[ 1 ];
                            break;

                        case "small-thick":
                            ico[ 0 ] = keyValue[ 1 ];
                            break;

                        case "large-thick":
                            ico[ 2 ] = keyValue[ 1 ];
                            break;

                        case "inline-thick":
                            ico[ 4 ] = keyValue[ 1 ];
                            break;
                    }
                }
                // store the icon style and size settings
                if ( ico[ 0 ] != null )
                {
                    // Even indexes hold a style prefix and odd ones a size. "SmallIcon=thick/"
                    // plus "32" joins to "SmallIcon=thick/32", which splits on '=' into key
                    // SmallIcon and value thick/32. A pair whose size is null is skipped.
                    for ( int i = 0; i < ico.length; i += 2 )
                    {
                        if ( ico[ i + 1 ] != null )
                        {
                            String[] iconparameter = String.format ( "%s%s", ico[ i ], ico[ i + 1 ] ).split( "=" );
                            settings.persistValue ( iconparameter[ 0 ], iconparameter[ 1 ] );
                        }
                    }
                }

                // With atlas-user present, an absent central-user removes that user's mapping and
                // a present one stores it. Without atlas-user, central-url alone sets
                // testcenter.host.
                if ( usr != null)
                {
                    if ( eml == null )
                    {
                        removeUserMapping ( usr );     // no email given - remove an existing mapping
                    }
                    else
                    {
                        storeUserMapping ( usr, srv, eml );
                    }
                }
                else if (srv != null)
                {
                    settings.persistValue ( "testcenter.host", srv );
                }
                // store the debug log enabler
                settings.persistValue ( "debug.log.mode", "Instant" );
                // Both debug values are written on every accepted request, so a request without
                // plugin-debug turns debug logging off.
                settings.persistValue ( "debug.log.enabled", dbg );
            }

            response.setContentType ( "text/html;charset=utf-8" );
            // Every admin request renders the page, whether or not changes were applied, and the
            // page carries the token the next submit must return.
            renderer.render ( "testcenter-integration-configuration.vm", Map.of ( "token", token ), response.getWriter () );
        }
        else
        {
            redirectToLogin ( request, response );
        }
    }

    private void redirectToLogin ( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // LoginUriProvider builds a login URI that leads back to the full current URL, query
        // included.
        response.sendRedirect ( loginUriProvider.getLoginUri ( getUri ( request ) ).toASCIIString () );
    }

    private URI getUri ( HttpServletRequest request )
    {
        // getRequestURL excludes the query, so the query string is appended after '?' when
        // present.
        StringBuffer builder = request.getRequestURL ();
        if ( request.getQueryString () != null )
        {
            builder.append ( "?" );
            builder.append ( request.getQueryString () );
        }
        return URI.create ( builder.toString () );
    }

}
