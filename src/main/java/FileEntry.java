public class FileEntry {
    public String path, name, host;
    public boolean enabled, secure;
}
