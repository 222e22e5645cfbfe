/*
 * Strips trailing zero bytes: trim walks back past each 0 and copies the prefix. The 19-byte
 * sample keeps its first 15 bytes, and an all-zero array becomes empty.
 */
package duas.sivuce.test;

import java.util.Arrays;

public class Test {
    public static void main(String[] args) {
        byte [] rs = trim(new byte[]{0x00,0x01,0x02,0x00,0x03,0x04,0x05,0x00,0x06,0x00,0x00,0x07,0x08,0x09,0x0A,0x00,0x00,0x00,0x00});
    }

    static byte[] trim(byte[] bytes)
    {
        int i = bytes.length - 1;
        while (i >= 0 && bytes[i] == 0)
        {
            --i;
        }

        return Arrays.copyOf(bytes, i + 1);
    }
}
