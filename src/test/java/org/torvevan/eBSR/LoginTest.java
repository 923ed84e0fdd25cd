/*
 * Logs in with the seeded account through the base-class helper and checks that the activity shows
 * the calendar fragment.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.torvevan.eBSR.fragments.CalendarFragment;

public class LoginTest extends AppTest {
    @Test
    public void loginWithASeededUserReachesTheCalendar() throws Exception {
        MainActivity main = loginToCalendar();
        assertTrue(shown(main) instanceof CalendarFragment);
    }
}
