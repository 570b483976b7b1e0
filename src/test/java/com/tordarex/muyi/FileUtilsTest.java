/*
 * Checks FileUtils.formatFileSize in two forms. The text form picks B, KB, MB or GB from the byte
 * count and prints two decimals. The numeric form converts the count to a given unit.
 */
package com.tordarex.muyi;

import static org.junit.Assert.assertEquals;

import com.tordarex.muyi.util.FileUtils;

import org.junit.Test;

import java.util.Locale;

/** The size text that the video size refusal shows, in each unit. */
public class FileUtilsTest {

    @Test
    public void formatFileSizePicksTheUnitByTheSize() {
        // Zero prints "0B" with no decimals. 1536 / 1024 = 1.5 prints "1.50KB", and 2147483648 /
        // 1024³ = 2 prints "2.00GB".
        assertEquals("0B", FileUtils.formatFileSize(0));
        assertEquals("512.00B", FileUtils.formatFileSize(512));
        assertEquals("1.50KB", FileUtils.formatFileSize(1536));
        assertEquals("1.50MB", FileUtils.formatFileSize(1572864));
        assertEquals("2.00GB", FileUtils.formatFileSize(2147483648L));
    }

    @Test
    public void formatFileSizeInAGivenUnitRoundsToTwoDecimals() {
        // 349526 / 1048576 ≈ 0.3333 rounds to 0.33, and the unknown unit 9 gives 0.
        assertEquals(1.5, FileUtils.formatFileSize(1536, FileUtils.SIZETYPE_KB), 0);
        assertEquals(0.33, FileUtils.formatFileSize(349526, FileUtils.SIZETYPE_MB), 0);
        assertEquals(0, FileUtils.formatFileSize(1536, 9), 0);
        // The German locale writes decimals with a comma, yet the result must still be 1.5. The
        // finally block restores the previous default locale so that later tests are not affected.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1.5, FileUtils.formatFileSize(1536, FileUtils.SIZETYPE_KB), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
