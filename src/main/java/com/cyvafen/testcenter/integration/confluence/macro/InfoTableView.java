/*
 * Turns one Test into the HTML of a two-column table in the Confluence table style. The
 * constructor copies the test's project, joined name, labels, date, result, batch and a link into
 * strings. renderTableHead opens the table and its header link cell. renderTableBody then closes
 * that cell, adds the name header, writes one row per field and closes the table, so the head must
 * go into the buffer before the body. Every value passes through escapeHtml before it is formatted
 * in.
 */
package com.cyvafen.testcenter.integration.confluence.macro;

import com.cyvafen.testcenter.integration.test.Test;

import java.util.Date;
import java.util.List;

public class InfoTableView {

    private static final String TableviewHead =
        "<div class='table-wrap'><table class='relative-table confluenceTable'>" +
        "<colgroup><col/><col/></colgroup>" +
        "<thead><tr>";

    /**
     * The first %s is the test result, used as the link's CSS class, and the second is the
     * backlink.
     */
    private static final String TableviewLink =
        "<th class='highlight-blue confluenceTh' style='text-align: center;' data-highlight-colour='blue'><a class='%s' href='%s'></span>";

    private static final String TableviewName =
        "</th><th class='highlight-grey confluenceTh' style='text-align: center;' data-highlight-colour='grey'><span class='SKIP'>%s</span></th></tr></thead>" +
        "<tbody>";

    private static final String TableviewRow =
        "<tr><td class='highlight-grey confluenceTd' style='text-align: left;' data-highlight-colour='grey'>%s</td>" +
            "<td style='text-align: left;' class='confluenceTd'>%s</td></tr>";

    private static final String TableviewEnd =
        "</tbody></table></div>";

    private String backlink;
    private String project;
    private String result;
    private String batch;
    private String label;
    private String name;
    private String time;

    /**
     * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b. Null comes
     * back as null, which String.format prints as the text null.
     */
    private static String escapeHtml ( String text )
    {
        if ( text == null )
        {
            return null;
        }
        StringBuilder escaped = new StringBuilder ( text.length () );
        for ( int i = 0; i < text.length (); i++ )
        {
            char c = text.charAt ( i );
            switch ( c )
            {
                case '&':  escaped.append ( "&amp;" );  break;
                case '<':  escaped.append ( "&lt;" );   break;
                case '>':  escaped.append ( "&gt;" );   break;
                case '"':  escaped.append ( "&quot;" ); break;
                case '\'': escaped.append ( "&#39;" );  break;
                default:   escaped.append ( c );
            }
        }
        return escaped.toString ();
    }

    private static void renderHead ( StringBuffer output )
    {
        output.append ( TableviewHead );
    }

    private static void renderLink ( StringBuffer output, String result, String backlink )
    {
        output.append ( String.format ( TableviewLink, escapeHtml ( result ), escapeHtml ( backlink ) ) );
    }

    private static void renderBody ( StringBuffer output, String project, String testnames, String executiontime, String givenlabels, String batchname )
    {
        output.append ( String.format ( TableviewName, escapeHtml ( testnames ) ) );
        output.append ( String.format ( TableviewRow, "project:", escapeHtml ( project ) ) );
        if ( givenlabels != null && givenlabels.length() > 0 )     // there are some labels - dump them in tabular format
        {       // labels are simple to display a separate entry for each label
            // The constructor joins labels with ", ", so entries after the first start with a
            // space: "os=linux, env=qa" gives rows "os:" linux and " env:" qa.
            String[] labels = givenlabels.split ( "," );
            for ( int i = 0; i<labels.length; i++ )
            {
                String[] label = labels[ i ].split ( "=", -1 );   // -1 keeps an empty value
                output.append( String.format ( TableviewRow, escapeHtml ( label[ 0 ] ) + ":", escapeHtml ( label[ 1 ] ) ) );
            }
        }
        output.append ( String.format ( TableviewRow, "executed on:", "[" + escapeHtml ( executiontime ) + "]" ) );
        output.append ( String.format ( TableviewRow, "within batch:", escapeHtml ( batchname ) ) );
        output.append ( TableviewEnd );
    }

    public InfoTableView ( Test test, String link )
    {
        project = test.getProject();
        List<String> names = test.getFullName();
        // Name parts are joined with " - ", so Suite and Case give "Suite - Case".
        name = names.get( 0 );
        if ( names.size() > 1 )
        {
            for ( int i = 1; i < names.size(); i++ )
            {
                name += " - " + names.get ( i );
            }
        }
        label = null;
        // label stays null when the test has no search entries, and renderBody then writes no
        // label rows.
        if ( test.search != null && test.search.length > 0 )
        {
            label = test.search[ 0 ];
            for ( int i = 1; i < test.search.length; i++ )
            {
                label += ", " + test.search[ i ];
            }
        }

        // getDate() is read as milliseconds since the epoch and shown in Date's default format in
        // the JVM's time zone.
        time = new Date ( test.getDate ( ) ).toString();
        result = test.getResult ( ).toString();
        batch = test.getBatchID();
        backlink = link;
    }

    public void renderTableHead ( StringBuffer output )
    {
        renderHead ( output );
        renderLink ( output, result, backlink );
    }

    public void renderTableBody ( StringBuffer output )
    {
        renderBody ( output, project, name, time, label, batch );
    }
}
