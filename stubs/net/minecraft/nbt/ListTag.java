// Stand-in for Minecraft's NBT list: elements of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    /**
     * Only this add checks the element type; set, indexed add and addAll skip the check, unlike
     * Minecraft's ListTag.
     */
    @Override
    public boolean add(Tag tag) {
        if (!isEmpty() && tag.getId() != getElementType()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        return super.add(tag);
    }

    public byte getElementType() {
        return isEmpty() ? TAG_END : get(0).getId();
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(getElementType());
        output.writeInt(size());
        for (Tag tag : this) tag.write(output);
    }

    static ListTag read(DataInput input) throws IOException {
        byte type = input.readByte();
        int size = input.readInt();
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) list.add(Tag.read(type, input));
        return list;
    }
}
