/*
 * Checks ISO date parsing with and without milliseconds and with a numeric offset, and that
 * formatting a date and parsing it again gives the same instant.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.text.ParseException;
import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {
    @Test
    public void parsesEachIsoForm() {
        assertEquals(1577934245678L, DateUtils.parseDate("2020-01-02T03:04:05.678Z").getTime());
        assertEquals(1577934245000L, DateUtils.parseDate("2020-01-02T03:04:05Z").getTime());
        // 04:04:05.678 at +0100 is 03:04:05.678 UTC, the same millisecond as the first line.
        assertEquals(1577934245678L, DateUtils.parseDate("2020-01-02T04:04:05.678+0100").getTime());
        // Empty input gives null, while text that is not a date throws ParseException.
        assertNull(DateUtils.parseDate(""));
        assertThrows(ParseException.class, () -> DateUtils.parseDate("yesterday"));
    }

    @Test
    public void formatReadsBack() {
        Date d = new Date(1577934245678L);
        assertEquals(d, DateUtils.parseDate(DateUtils.formatIso(d)));
        assertEquals("null", DateUtils.formatIso(null));
    }
}
