/*
 * Paints an 800 by 600 picture of what phones send. mark keeps the last 12 clicks, typed keeps the
 * last 60 characters with #Name tokens bracketed, and the last command, note and device text are
 * kept too. png paints a fresh frame on each call, cuts the requested region out of it and scales
 * that region to the requested image size.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The stand-in server's own desktop, drawn with Java2D: it shows what the phones sent
 * (clicks, keys, the last command, notes) and the time of each frame.
 */
class Desktop {
    static final int WIDTH = 800, HEIGHT = 600;

    private final List<int[]> marks = new ArrayList<int[]>(); // kind char, x, y
    private String keys = "", command = "", note = "", device = "";

    synchronized void mark(char kind, int x, int y) {
        marks.add(new int[] {kind, x, y});
        if (marks.size() > 12) {
            marks.remove(0);
        }
    }

    /** Typed text; #Name tokens (#Enter, #Ctrl, #F01, #vk08, ...) are shown as [Name]. */
    synchronized void typed(String text) {
        StringBuilder sb = new StringBuilder(keys);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int end = i + 1;
            while (c == '#' && end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
                end++;
            }
            if (end > i + 1) {
                sb.append('[').append(text, i + 1, end).append(']');
                i = end - 1;
            } else {
                sb.append(c);
            }
        }
        keys = sb.length() > 60 ? sb.substring(sb.length() - 60) : sb.toString();
    }

    synchronized void command(String text) {
        command = text;
    }

    synchronized void note(String text) {
        note = text;
    }

    synchronized void device(String text) {
        device = text;
    }

    /** The region x, y, w, h of the desktop, drawn now and scaled to iw x ih, as a PNG. */
    byte[] png(int x, int y, int w, int h, int iw, int ih) throws IOException {
        BufferedImage desk = draw();
        BufferedImage out = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(desk, 0, 0, iw, ih, x, y, x + w, y + h, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        return png.toByteArray();
    }

    private synchronized BufferedImage draw() {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x2b5f8a));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.setColor(new Color(0x4f7fa8));
        for (int i = 100; i < WIDTH; i += 100) {
            g.drawLine(i, 0, i, HEIGHT);
            g.drawString(Integer.toString(i), i + 3, HEIGHT - 6);
        }
        for (int i = 100; i < HEIGHT; i += 100) {
            g.drawLine(0, i, WIDTH, i);
            g.drawString(Integer.toString(i), 3, i - 3);
        }
        g.setColor(new Color(0xd8d8d8));
        g.fillRect(0, 0, WIDTH, 50);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString("Stand-in PC", 14, 36);
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        g.drawString(time, WIDTH - 14 - g.getFontMetrics().stringWidth(time), 36);

        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        String[] lines = {
            "Frame: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()),
            "Keys: " + keys, "Command: " + command, "Note: " + note, "Phone: " + device
        };
        for (int i = 0; i < lines.length; i++) {
            g.drawString(cut(lines[i], 56), 30, 100 + i * 40);
        }

        g.setStroke(new BasicStroke(3));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        for (int i = 0; i < marks.size(); i++) {
            int[] m = marks.get(i);
            int x = m[1], y = m[2];
            g.setColor(i == marks.size() - 1 ? Color.YELLOW : Color.ORANGE);
            if (m[0] == 'R') {
                g.drawRect(x - 8, y - 8, 16, 16);
            } else if (m[0] == 'B') {
                g.drawLine(x - 10, y, x + 10, y);
                g.drawLine(x, y - 10, x, y + 10);
            } else {
                g.drawOval(x - 8, y - 8, 16, 16);
                if (m[0] == 'D') {
                    g.drawOval(x - 13, y - 13, 26, 26);
                }
            }
            g.drawString((char) m[0] + " " + x + "," + y, x + 14, y - 6);
        }
        g.dispose();
        return img;
    }

    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max - 3) + "..." : s;
    }
}
