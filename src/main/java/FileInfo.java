/*
 * Plain holder of public fields; it has no logic.
 */
import java.util.Vector;

//only a simple container class
public class FileInfo {
    public int total;
    public int used;
    public boolean readOnly;
    public boolean hidden;
    public boolean directory;
    public int attributes;
    byte[] buffer;
    public String name;
    /**
     * Starts as null, not empty, so check before iterating.
     */
    public Vector entries = null;
    public int size;
}
