// Stand-in for Blaze3D's GlStateManager (com.mojang.blaze3d.platform.GlStateManager), for the build and the start example; makes no GL calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private GlStateManager() {}

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1,
                                          int dstY1, int mask, int filter) {
    }

    /** The destination blend factors (DstFactor). */
    public enum class_4534 { ONE, ONE_MINUS_SRC_ALPHA, SRC_COLOR }

    /** The source blend factors (SrcFactor). */
    public enum class_4535 { DST_COLOR, ONE, SRC_ALPHA, ZERO }
}
