/*
 * Builds the HTML for a test result's tooltip from a bit mask of Info flags. createHtml writes two
 * parallel divs: one holds the row labels and the other holds the values. Each add*ToTooltip
 * helper appends one row to both buffers. Each helper takes a flag telling it whether to start a
 * new row and returns the flag for the next row, so the labels and values line up row by row.
 */
package com.cyvafen.testcenter.integration.confluence.macro;

import com.cyvafen.testcenter.integration.test.Test;

import java.util.Date;
import java.util.stream.Collectors;

/*
 * View class which creates the tooltip popup to show only certain information
 * of a test result.
 * 
 *    - supported are a combination of: Name, Date, Project, Batch, Label
 *    - everything is html text
 */
public class TooltipPopup
{
    /**
     * Bit flags that are OR-ed together to pick the tooltip rows. Full is 0x1F, which selects all
     * five rows.
     */
    public static final class Info
    {
        public static final int None = 0x00000000;
        public static final int Name = 0x00000001;
        public static final int Label = 0x00000002;
        public static final int Batch = 0x00000004;
        public static final int Date = 0x00000008;
        public static final int Project = 0x00000010;
        public static final int Full = Name | Label | Batch | Date | Project;
    }

    /**
     * Replaces the five HTML-special characters, so "a<b" becomes "a&lt;b". A null value becomes
     * the text "null" through String.valueOf.
     */
    private static String escapeHtml(final Object value)
    {
        final String text = String.valueOf(value);
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

    /**
     * When newLine is set, a break goes into both buffers so the label and value columns stay on
     * the same row. A null entry adds only that break, which leaves the row without a label.
     */
    private static void addHeaderEntry(final StringBuffer header, final StringBuffer output, final boolean newLine, final String entry)
    {
        if (newLine)
        {
            header.append("</br>");
            output.append("</br>");
        }

        if (entry != null) header.append(entry);
    }


    private static boolean addProjectToTooltip(final StringBuffer header, final StringBuffer output, final boolean newLine, final Test test, final int condition)
    {
        // The "Project:" label is dropped only when the mask is exactly Info.Project, so a tooltip
        // with a single value shows it without a label. The other single-field helpers do the
        // same.
        TooltipPopup.addHeaderEntry(header, output, newLine, (condition != Info.Project ? "Project:&nbsp" : null));

        output.append("<span class='SKIP'>");
        output.append(escapeHtml(test.getProject()));
        output.append("</span>");

        // Always returns true, so any later row starts after a break.
        return true;
    }


    private static boolean addDateToTooltip(final StringBuffer header, final StringBuffer output, final boolean newLine, final Test test, final int condition)
    {
        TooltipPopup.addHeaderEntry(header, output, newLine, (condition != Info.Date ? "Executed:&nbsp" : null));

        output.append("<span class='SKIP'>");
        output.append((new Date(test.getDate())).toString().replace(" ", "\\xa0"));
        output.append("</span>");

        return true;
    }


    private static boolean addBatchToTooltip(final StringBuffer header, final StringBuffer output, final boolean newLine, final Test test, final int condition)
    {
        TooltipPopup.addHeaderEntry(header, output, newLine, (condition != Info.Batch ? "Batch:&nbsp" : null));

        output.append("<span class='SKIP'>");
        output.append(escapeHtml(test.getBatchID()));
        output.append("</span>");

        return true;        
    }



    private static boolean addNamesToTooltip(final StringBuffer header, final StringBuffer output, final boolean newLine, final Test test, final int condition)
    {
        TooltipPopup.addHeaderEntry(header, output, newLine, (condition != Info.Name ? "Test:&nbsp" : null));

        output.append("<span class='");
        // Project-wide results have no test name, so a fixed warning text is shown in its place.
        if (test.type == Test.TYPE.project)
            output.append("WARN'>first failure found</span>");
        else
        {
            output.append("SKIP'>");
            // The name parts are joined with dots, so ["Suite","Case"] becomes "Suite.Case".
            output.append(escapeHtml(test.getFullName().stream().collect(Collectors.joining(".", "", ""))));
            output.append("</span>");
        }

        return true;
    }


    private static boolean addLabelsToTooltip(final StringBuffer header, final StringBuffer output, boolean newLine, final Test test)
    {
        if (test.search != null)
        {
            for(int i=0; i < test.search.length; i++)
            {
                // The limit of -1 keeps trailing empty parts. "env=" splits into ["env",""] and is
                // shown with an empty value. "a=b=c" has three parts and is skipped.
                final String[] keyValue  = test.search[i].split("=", -1);
                if (keyValue.length == 2)
                {
                    // Only the first shown label uses the incoming newLine. Each later label
                    // starts its own row.
                    TooltipPopup.addHeaderEntry(header, output, newLine, "Label:&nbsp");
                    output.append("<span class='SKIP'>");
                    output.append(escapeHtml(keyValue[0]));
                    output.append("</span>=<span class='PASS'>");
                    output.append(escapeHtml(keyValue[1]));
                    output.append("</span>");
                    newLine = true;
                }
            }
        }
        // Returns the incoming flag unchanged if no label was written, so the next row does not
        // get an extra break.
        return newLine;
    }


    public static String createHtml(final Test test, final int what)
    {
        // A zero mask yields an empty string rather than two empty divs.
        if (what == Info.None) return "";

        StringBuffer header = new StringBuffer("<div class='testcenter-tooltip-header'>");
        StringBuffer output = new StringBuffer("<div class='testcenter-tooltip-values'>");

        // Starts false, so the first row written gets no leading break.
        boolean line = false;
        // Rows always appear in this fixed order, whatever order the flags were combined in. For
        // example, Name|Date (9) gives a "Test:" row and then an "Executed:" row.
        if ((what & Info.Project) > 0)
            line = TooltipPopup.addProjectToTooltip(header, output, line, test, what);

        if ((what & Info.Name) > 0)
            line = TooltipPopup.addNamesToTooltip(header, output, line, test, what);

        if ((what & Info.Label) > 0)
            line = TooltipPopup.addLabelsToTooltip(header, output, line, test);

        if ((what & Info.Date) > 0)
            line = TooltipPopup.addDateToTooltip(header, output, line, test, what);

        // Batch is the last row, so its return value is not needed.
        if ((what & Info.Batch) > 0)
            TooltipPopup.addBatchToTooltip(header, output, line, test, what);

        output.append("</div>");

        header.append("</div>");
        // The values div is placed right after the header div inside the same string.
        header.append(output);

        return header.toString();
    }
}
