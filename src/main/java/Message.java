/**
 * Holds a message's text and type, stamped with its creation time in epoch seconds.
 */
public class Message {
  String text;
  public int time;
  public int type;

  public Message(int type, String str) {
    this.type = type;
    text = str;
    time = (int)(System.currentTimeMillis() / 1000);
  }
};
