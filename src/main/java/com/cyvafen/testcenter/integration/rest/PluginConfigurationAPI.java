package com.cyvafen.testcenter.integration.rest;

import com.cyvafen.testcenter.integration.file.SettingsPersistor;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST resource through which the logged-in user stores his TestCenter password.
 */
@Path("/")
public class PluginConfigurationAPI
{
    private static SettingsPersistor settings;

    /** Hands the plug-in's settings store to the REST resource. */
    public static void InitRestAPI ( SettingsPersistor persistor )
    {
        settings = persistor;
    }

    /** Stores the password as the current user's 'testcenter.pass' and drops his token, so the macro logs in anew. */
    @POST
    @Path ( "password" )
    @Consumes ( MediaType.APPLICATION_FORM_URLENCODED )
    public Response storePassword ( @FormParam ( "password" ) String password )
    {
        settings.setPersistenceForLoggedInUser ( );
        settings.persistUsrVal ( "testcenter.pass", password );
        settings.remUserValue ( "testcenter.auth" );
        return Response.noContent ().build ();
    }
}
