package net.quatero.mixin.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_303;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reads the vanilla chat's visible lines, scroll and line height without replacing it. */
@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public interface ChatHudAccess {

    /**
     * Accessors read the field values at the moment of the call; nothing is cached here.
     */
    @Accessor("visibleMessages")
    List<class_303.class_7590> quatero$visible();

    @Accessor("scrolledLines")
    int quatero$scrolled();

    /**
     * Invoker, so the line height is computed by vanilla on each call.
     */
    @Invoker("getLineHeight")
    int quatero$lineHeight();
}
