/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(FriendlyByteBuf buf) {
            return buf.readUtf();
        }

        @Override
        public void encode(FriendlyByteBuf buf, String value) {
            buf.writeUtf(value);
        }
    };
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(FriendlyByteBuf buf) {
            return buf.readBoolean();
        }

        @Override
        public void encode(FriendlyByteBuf buf, Boolean value) {
            buf.writeBoolean(value);
        }
    };

    private ByteBufCodecs() {
    }
}
