// Stand-in for Fabric API's AttachmentTarget (net.fabricmc.fabric.api.attachment.v1.AttachmentTarget): data attached to an entity, saved through each type's codec and carried over on respawn.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2960;

import java.util.Map;

public interface AttachmentTarget {
    /** The key under which an entity's NBT holds its persistent attachments. */
    String NBT_ATTACHMENT_KEY = "fabric:attachments";

    /** The target's own storage; the hook each target implements. */
    Map<AttachmentType<?>, Object> fabric_getAttachments();

    @SuppressWarnings("unchecked")
    default <A> A getAttached(AttachmentType<A> type) {
        return (A) fabric_getAttachments().get(type);
    }

    /** The attached value, first made by the type's initializer if there is none. */
    @SuppressWarnings("unchecked")
    default <A> A getAttachedOrCreate(AttachmentType<A> type) {
        return (A) fabric_getAttachments().computeIfAbsent(type, t -> type.initializer().get());
    }

    /** Attaches value (null removes) and returns the value it replaces. */
    @SuppressWarnings("unchecked")
    default <A> A setAttached(AttachmentType<A> type, A value) {
        if (value == null) return removeAttached(type);
        return (A) fabric_getAttachments().put(type, value);
    }

    default boolean hasAttached(AttachmentType<?> type) {
        return fabric_getAttachments().containsKey(type);
    }

    @SuppressWarnings("unchecked")
    default <A> A removeAttached(AttachmentType<A> type) {
        return (A) fabric_getAttachments().remove(type);
    }

    /** Writes the target's persistent attachments into nbt, each through its type's codec. */
    @SuppressWarnings("unchecked")
    static void writeAttachmentsToNbt(AttachmentTarget target, class_2487 nbt) {
        class_2487 out = new class_2487();
        for (Map.Entry<AttachmentType<?>, Object> e : target.fabric_getAttachments().entrySet()) {
            Codec<Object> codec = (Codec<Object>) e.getKey().persistenceCodec();
            if (codec == null) continue;
            codec.encodeStart(class_2509.field_11560, e.getValue()).result()
                    .ifPresent(tag -> out.method_10566(e.getKey().identifier().toString(), tag));
        }
        if (!out.method_10541().isEmpty()) nbt.method_10566(NBT_ATTACHMENT_KEY, out);
    }

    /** Reads back the attachments that writeAttachmentsToNbt wrote; ids no type is registered for are skipped. */
    @SuppressWarnings("unchecked")
    static void readAttachmentsFromNbt(AttachmentTarget target, class_2487 nbt) {
        if (!nbt.method_10545(NBT_ATTACHMENT_KEY)) return;
        class_2487 in = nbt.method_10562(NBT_ATTACHMENT_KEY);
        for (String key : in.method_10541()) {
            AttachmentType<Object> type = (AttachmentType<Object>) AttachmentRegistry.get(new class_2960(key));
            if (type == null || type.persistenceCodec() == null) continue;
            class_2520 tag = in.method_10580(key);
            type.persistenceCodec().parse(class_2509.field_11560, tag).result()
                    .ifPresent(value -> target.fabric_getAttachments().put(type, value));
        }
    }

    /** On respawn: after a death (alive false) only copyOnDeath attachments move over; otherwise all do. */
    static void copyOnRespawn(AttachmentTarget original, AttachmentTarget target, boolean alive) {
        for (Map.Entry<AttachmentType<?>, Object> e : original.fabric_getAttachments().entrySet()) {
            if (alive || e.getKey().copyOnDeath()) target.fabric_getAttachments().put(e.getKey(), e.getValue());
        }
    }
}
