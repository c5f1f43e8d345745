package Model;

import java.nio.charset.StandardCharsets;

//CRC-32 that signs the messages to and from the IO board
public class CRC32
{
    static public int check(String text)
    {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }
}
