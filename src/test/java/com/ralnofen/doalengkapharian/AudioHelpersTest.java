/*
 * Checks two helpers that need no Android runtime: TimeFormatter turning milliseconds into m:ss,
 * or h:mm:ss from one hour up, and ShoutcastMetadataTask.parse reading six numeric fields and a
 * title from a status page.
 */
package com.ralnofen.doalengkapharian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AudioHelpersTest {

    @Test
    public void timesShowHoursOnlyFromAnHour() {
        // 999 ms is under a second and truncates to 0:00.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // 3725000 ms is 1 h 2 min 5 s; once hours show, minutes take two digits.
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void shoutcastPageGivesItsSevenFieldsWithCommasInTheTitle() {
        StreamMetadata metadata = ShoutcastMetadataTask.parse(
                "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getSongTitle());

        // Fewer than seven fields, or a field that is not a number, gives the shared none()
        // instance.
        assertSame(StreamMetadata.none(), ShoutcastMetadataTask.parse("<html>1,1,2</html>"));
        assertSame(StreamMetadata.none(), ShoutcastMetadataTask.parse("x,1,2,3,4,5,title"));
    }
}
