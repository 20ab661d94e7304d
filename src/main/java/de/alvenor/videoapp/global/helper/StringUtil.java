/*
 * Formats a byte count as a readable size in 1024-based units.
 */
package de.alvenor.videoapp.global.helper;

import java.text.DecimalFormat;

public class StringUtil {
    /**
     * bytes must not be null, since the cast unboxes it. A unit is used only above 1, so exactly
     * 1024 bytes prints as "1024 Bytes", and 5,000,000 bytes gives mb of about 4.77, printed "5
     * MB".
     */
    public static String bytesToReadableSize(Long bytes) {

        double bytesDouble = (double) bytes;
        double kb = (double) bytes / 1024;
        double mb = ((double) bytes / 1024) / 1024;
        double gb = ((double) bytes / 1024) / 1024 / 1024;
        double tb = ((double) bytes / 1024) / 1024 / 1024 / 1024;

        DecimalFormat decimalFormatTwo = new DecimalFormat("0.00");
        DecimalFormat decimalFormat = new DecimalFormat("0");

        // TB and GB keep two decimals, while MB, KB and bytes are rounded to whole numbers.
        if (tb > 1) {
            return decimalFormatTwo.format(tb).concat(" TB");
        } else if (gb > 1) {
            return decimalFormatTwo.format(gb).concat(" GB");
        } else if (mb > 1) {
            return decimalFormat.format(mb).concat(" MB");
        } else if (kb > 1) {
            return decimalFormat.format(kb).concat(" KB");
        } else {
            return decimalFormat.format(bytesDouble).concat(" Bytes");
        }
    }
}
