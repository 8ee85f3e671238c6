// Stand-in for androidx.exifinterface.media.ExifInterface: the orientation tag, read with
// com.drewnoakes:metadata-extractor.
package androidx.exifinterface.media;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface {
    private final int orientation;

    /**
     * Only the orientation tag is read here; the library parses every EXIF attribute and offers
     * getters for them.
     */
    public ExifInterface(InputStream input) throws IOException {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(input);
            ExifIFD0Directory exif = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            orientation = exif != null && exif.containsTag(ExifIFD0Directory.TAG_ORIENTATION)
                    ? exif.getInt(ExifIFD0Directory.TAG_ORIENTATION) : 1;
        } catch (Exception e) {
            throw new IOException("Unreadable image metadata", e);
        }
    }

    /** Orientations 2, 4, 5 and 7 mirror the image. */
    public boolean isFlipped() {
        return orientation == 2 || orientation == 4 || orientation == 5 || orientation == 7;
    }

    public int getRotationDegrees() {
        switch (orientation) {
            case 3: case 4: return 180;
            case 5: case 6: return 90;
            case 7: case 8: return 270;
            default: return 0;
        }
    }
}
