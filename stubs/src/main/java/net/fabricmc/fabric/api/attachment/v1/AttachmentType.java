// Stand-in for Fabric API's AttachmentType (net.fabricmc.fabric.api.attachment.v1.AttachmentType): the id, codec (null when not saved), initializer and copy-on-death flag of one kind of attached data.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.class_2960;

import java.util.function.Supplier;

public record AttachmentType<A>(class_2960 identifier, Codec<A> persistenceCodec, Supplier<A> initializer, boolean copyOnDeath) {
    public boolean isPersistent() {
        return persistenceCodec != null;
    }
}
