/*
 * Calls WebService against the local back end without Backend.setUp. Execute returns the result
 * rows as JSON text, and the text null both for a query on tblloadconfig and for a wrong password;
 * Report returns an empty string for a document the server does not have.
 */
package com.jalrenex.smdoil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    @Test
    public void executeAnswersTheRowsOrNullAndReportNothingForAnUnknownDocument() throws Exception {
        WebService webservice = new WebService();
        String url = Backend.WEB + "pgConnect.php";
        assertEquals("[{\"answer\":\"42\"}]", webservice.Execute(url, Backend.config(), "select", "select 42 as answer"));
        assertEquals("null", webservice.Execute(url, Backend.config(), "select", "select * from tblloadconfig"));
        // config() builds a new map each time, so changing the password here leaves the other
        // calls unaffected.
        HashMap<String, String> wrong = Backend.config();
        wrong.put("DBpassword", "wrong");
        assertEquals("null", webservice.Execute(url, wrong, "select", "select 42 as answer"));
        assertEquals("", webservice.Report(Backend.WEB + "Formspdf/", Backend.config(), "PrintSlip.php", "none", ""));
    }
}
