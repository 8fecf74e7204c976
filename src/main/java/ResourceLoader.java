import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads jar resources. The texts are UTF-16LE; skip is the length of the byte-order
 * mark in front of them.
 */
public final class ResourceLoader {
    public static String loadString(String name, int skip) throws Exception {
        byte[] data = loadBytes(name);
        StringBuffer text = new StringBuffer(data.length / 2);
        for (int i = skip; i + 1 < data.length; i += 2) {
            text.append((char) ((data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8)));
        }
        return text.toString();
    }

    // The bytes of a jar resource.
    static byte[] loadBytes(String name) throws Exception {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
