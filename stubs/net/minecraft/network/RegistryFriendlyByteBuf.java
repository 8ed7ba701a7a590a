// Stand-in for Minecraft's packet buffer: strings as a VarInt byte length and UTF-8 bytes, with
// Minecraft's length limits on both sides.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] bytes = new byte[0];
    private int readIndex;

    public RegistryFriendlyByteBuf writeUtf(String value, int maxLength) {
        // Fails with IllegalArgumentException here, and readUtf with IllegalStateException, where
        // Minecraft throws Netty's EncoderException and DecoderException.
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        if (utf8.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + utf8.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(utf8.length);
        written.writeBytes(utf8);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0 || readable() < length) throw new IllegalStateException("Not enough bytes in buffer, expected " + length);
        String value = new String(bytes, readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        if (value.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            written.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        written.write(value);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (readable() < 1 || shift > 28) throw new IllegalStateException("VarInt too big or truncated");
            byte next = bytes[readIndex++];
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    private int readable() {
        if (bytes.length != written.size()) bytes = written.toByteArray();
        return bytes.length - readIndex;
    }
}
