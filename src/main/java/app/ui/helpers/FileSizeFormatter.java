package app.ui.helpers;

import kotlin.collections.CollectionsKt;

import java.text.DecimalFormat;
import java.util.List;

import kotlin.math.MathKt;

/**
 * Formats byte counts into human-readable file size strings for the UI.
 */
public final class FileSizeFormatter {
    public static final FileSizeFormatter INSTANCE = new FileSizeFormatter();

    private static final List<String> UNITS = CollectionsKt.listOf(new String[]{"B", "KB", "MB", "GB", "TB"});
    /**
     * Rounds to two decimals and drops trailing zeros, so 2.0 prints as "2".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.##");

    private FileSizeFormatter() {
    }

    /**
     * Converts a byte count into a readable size with up to two decimal places
     * (for example {@code 1.5 MB}).
     *
     * @param bytes the size in bytes
     */
    public final String format(long bytes) {
        // Log base 1024 picks the unit: 1536 bytes gives about 1.06, which becomes index 1 (KB).
        int unitIndex = (int) MathKt.log((double) bytes, 1024.0);
        // Keep the index within the known units (0 bytes gives a negative index)
        unitIndex = Math.max(0, Math.min(unitIndex, UNITS.size() - 1));
        // For example, 1536 / 1024 = 1.5, giving "1.5 KB". Sizes beyond TB stay in TB.
        double size = bytes / Math.pow(1024.0, unitIndex);
        return DECIMAL_FORMAT.format(size) + " " + UNITS.get(unitIndex);
    }
}
