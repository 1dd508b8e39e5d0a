/**
 * Pairs a resource name with its byte contents as passed in.
 */
public class Resource {
  String name;
  byte data[];

  public Resource(String n, byte[] d) {
    name = n;
    data = d;
  }
}
