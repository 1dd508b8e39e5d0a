/**
 * Plain data holder for one listed entry's path, name, host, flags and texts.
 */
public class FileEntry {
    public String path, name, host;
    public boolean enabled, secure;
    public boolean directory, selected;
    public String extra, sizeText;
}
