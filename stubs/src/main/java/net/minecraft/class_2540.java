// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): var-ints, strings and byte arrays
// over a netty ByteBuf.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import java.nio.charset.StandardCharsets;

public class class_2540 extends WrappedByteBuf {
    public class_2540(ByteBuf parent) { super(parent); }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public class_2540 method_10813(byte[] bytes) {
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] method_10795() {
        int n = method_10816();
        // Bad lengths throw IllegalStateException here, where Minecraft throws netty's
        // DecoderException, and the same holds for the string checks below.
        if (n < 0 || n > readableBytes()) throw new IllegalStateException("ByteArray with size " + n + " is bigger than the buffer");
        byte[] bytes = new byte[n];
        readBytes(bytes);
        return bytes;
    }

    public class_2540 method_10814(String s) { return method_10788(s, Short.MAX_VALUE); }

    public class_2540 method_10788(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        return method_10813(s.getBytes(StandardCharsets.UTF_8));
    }

    public String method_19772() { return method_10800(Short.MAX_VALUE); }

    public String method_10800(int maxLength) {
        byte[] bytes = method_10795();
        if (bytes.length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed");
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed");
        return s;
    }
}
