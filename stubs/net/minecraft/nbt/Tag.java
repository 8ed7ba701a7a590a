// Stand-in for Minecraft's NBT tag: the type ids and the binary form used by .dat files.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    void write(DataOutput output) throws IOException;

    static Tag read(byte type, DataInput input) throws IOException {
        return switch (type) {
            case TAG_INT -> new IntTag(input.readInt());
            case TAG_LONG -> new LongTag(input.readLong());
            case TAG_STRING -> new StringTag(input.readUTF());
            case TAG_LIST -> ListTag.read(input);
            case TAG_COMPOUND -> CompoundTag.read(input);
            case TAG_INT_ARRAY -> {
                int[] values = new int[input.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = input.readInt();
                yield new IntArrayTag(values);
            }
            // Byte, short, float, double, byte array and long array tags end here as an error,
            // though Minecraft reads them.
            default -> throw new IOException("Unsupported NBT tag type " + type);
        };
    }
}
