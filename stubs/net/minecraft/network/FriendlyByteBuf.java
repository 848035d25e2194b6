/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Bytes written at the end and read from the front. */
public class FriendlyByteBuf {
    private byte[] bytes = new byte[0];
    private int readerIndex;

    private void write(byte[] more) {
        int at = bytes.length;
        bytes = Arrays.copyOf(bytes, at + more.length);
        System.arraycopy(more, 0, bytes, at, more.length);
    }

    public void writeBoolean(boolean value) {
        write(new byte[] {(byte) (value ? 1 : 0)});
    }

    public boolean readBoolean() {
        return bytes[readerIndex++] != 0;
    }

    /** The UTF-8 bytes after their count. */
    public void writeUtf(String value) {
        byte[] utf = value.getBytes(StandardCharsets.UTF_8);
        write(ByteBuffer.allocate(Integer.BYTES).putInt(utf.length).array());
        write(utf);
    }

    public String readUtf() {
        int length = ByteBuffer.wrap(bytes, readerIndex, Integer.BYTES).getInt();
        readerIndex += Integer.BYTES;
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        return value;
    }
}
