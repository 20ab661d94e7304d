/*
 * Holds a download-manager Batch together with a list of file location strings, and gives the pair
 * value semantics: equals, hashCode and toString all use both fields, and either field may be
 * null.
 */
package de.alvenor.videoapp.downloads.jobs;

import com.novoda.downloadmanager.Batch;

import java.util.List;

public class VersionOnePartialDownloadBatch {

    private final Batch batch;
    private final List<String> originalFileLocations;

    // Package-private Constructor -> access is only allowed from within the same package
    VersionOnePartialDownloadBatch(Batch batch, List<String> originalFileLocations) {
        // Both references are stored as passed and the list is not copied, so later changes to the
        // caller's list show through originalFileLocations() and change equals and hashCode.
        this.batch = batch;
        this.originalFileLocations = originalFileLocations;
    }

    public Batch batch() {
        return batch;
    }

    public List<String> originalFileLocations() {
        return originalFileLocations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means a subclass instance is never
        // equal to an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        VersionOnePartialDownloadBatch that = (VersionOnePartialDownloadBatch) o;

        if (batch != null ? !batch.equals(that.batch) : that.batch != null) return false;
        return originalFileLocations != null ? originalFileLocations.equals(that.originalFileLocations) : that.originalFileLocations == null;
    }

    @Override
    public int hashCode() {
        int result = batch != null ? batch.hashCode() : 0;
        // Standard 31-multiplier combination in which a null field counts as 0, which keeps it
        // consistent with the null-tolerant equals above.
        result = 31 * result + (originalFileLocations != null ? originalFileLocations.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VersionOnePartialDownloadBatch{" +
                "batch=" + batch +
                ", originalFileLocations=" + originalFileLocations +
                '}';
    }
}
