/*
 * Runs the client side of a question prompt and two related HUD overlays. An ASK packet opens the
 * screen with a caster entity id, a tick budget and a flag byte. The player answers with keys 1-4,
 * the keypad, a click on a card, or by closing the screen. Each of these ends in one ANSWER
 * packet, guarded by the sent flag. A CLOSE packet dismisses the matching prompt without replying.
 * WATCH packets and punished() only store state in static fields, which hudWatch and hudSlit read
 * every frame; a disconnect clears that state.
 */
package net.quatero.survival.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.ui.PixelText;
import net.quatero.client.ui.PixelUi;
import net.quatero.survival.curse.CurseNet;
import net.quatero.survival.curse.Kuchisake;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5250;
import org.lwjgl.glfw.GLFW;

/**
 * The question prompt: the face at the top, the title, four answer cards in two
 * columns and one shared countdown. Also draws the witness notice and the slit
 * overlay on the HUD.
 */
@Environment(EnvType.CLIENT)
public final class KuchisakeScreen extends class_437 {

    /**
     * The face texture is 48 wide and 96 tall: two 48x48 halves stacked, the top half for the
     * first stage and the lower half (v = 48) for stage 2.
     */
    static final class_2960 FACE = Quatero.id("textures/ui/kuchi_face.png");
    /**
     * Sampled as a 256x576 sheet of four 144-pixel-tall rows, one row per animation phase 0-3 in
     * hudSlit.
     */
    static final class_2960 SLIT = Quatero.id("textures/ui/kuchi_slit.png");

    /** Card body fills, one per answer. */
    private static final int[] BODY = {-387390766, -399503340, -400546768, -401337320};
    /** Text and badge colours for those fills. */
    private static final int[] FG = {-14019562, -726812, -1643276, -2565924};

    /**
     * Caster id; it is echoed back in ANSWER and compared against the id in CLOSE packets.
     */
    private final int entityId;
    /**
     * Tick budget, clamped to at least 1 so the divisions by total in rendering can never divide
     * by zero.
     */
    private final int total;
    private final int flags;
    /**
     * Tick count at opening; render and tick measure age from here.
     */
    private final double openedAt;
    /**
     * Once true, answer() and the tick check do nothing, and the close method goes straight to
     * super, so at most one ANSWER packet leaves per screen.
     */
    private boolean sent;
    /**
     * Recomputed on every frame from the mouse position over the card boxes.
     */
    private int hover = -1;
    /** [card][left,top,right,bottom] for click hit-testing. */
    private final int[][] boxes = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};

    // ---- counters ----------------------------------------------------------
    public static int opened;
    /**
     * Stays -1 until the first answer of the session is sent.
     */
    public static int lastSent = -1;
    public static int lastFlags;
    public static int lastCards;
    /** How often the screen closed itself instead of waiting for an answer. */
    public static int selfClosed;
    /**
     * Entity id of the caster in the latest witness notice, looked up again on each HUD frame.
     */
    private static int watchId;

    KuchisakeScreen(int entityId, int ticks, int flags) {
        super(class_2561.method_43471(KuchisakeScreen.stage2(flags)
                ? "screen.quatero.kuchisake.title2" : "screen.quatero.kuchisake.title"));
        this.entityId = entityId;
        // A zero or negative tick count becomes 1, so the countdown shows as already run out
        // rather than dividing by zero.
        this.total = Math.max(1, ticks);
        this.flags = flags;
        this.openedAt = ClientState.ticks;
        opened++;
        lastFlags = flags;
    }

    static boolean stage2(int flags) { return (flags & CurseNet.FLAG_STAGE2) != 0; }

    /** When set, the third card is drawn as spent. */
    boolean sosoDead() { return (flags & (CurseNet.FLAG_STAGE2 | CurseNet.FLAG_SOSO_SPENT)) != 0; }

    // ======================================================================
    // Network
    // ======================================================================
    static void register() {
        // The payload is a varint id, a varint tick count and one signed byte of flags; the reads
        // happen on the network thread, and the screen is opened on the client thread through
        // execute.
        ClientPlayNetworking.registerGlobalReceiver(CurseNet.ASK, (client, handler, buf, sender) -> {
            int id = buf.method_10816();
            int ticks = buf.method_10816();
            int flags = buf.readByte();
            client.execute(() -> client.method_1507(new KuchisakeScreen(id, ticks, flags)));
        });

        ClientPlayNetworking.registerGlobalReceiver(CurseNet.CLOSE, (client, handler, buf, sender) -> {
            int id = buf.method_10816();
            client.execute(() -> {
                // Only a prompt for the same caster is closed; sent is set first so the close does
                // not send the SILENT answer.
                if (client.field_1755 instanceof KuchisakeScreen s && s.entityId == id) {
                    s.sent = true;
                    s.method_25419();
                }
            });
        });

        // Witness notice shown on the HUD.
        ClientPlayNetworking.registerGlobalReceiver(CurseNet.WATCH, (client, handler, buf, sender) -> {
            // The read order must match the writer: varint id, string name, flag byte, signed
            // answer byte (negative means the question is still open), varint ticks.
            int id = buf.method_10816();
            String victim = buf.method_19772();
            int flags = buf.readByte();
            int answer = buf.readByte();
            int ticks = buf.method_10816();
            client.execute(() -> watch(id, victim, flags, answer, ticks));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            // Clears both overlays so nothing carries into the next session; slitAt = -1000 puts
            // the elapsed time far past 26, so hudSlit draws nothing.
            watchUntil = -1; slitAt = -1000;
        });
    }

    void answer(int choice) {
        // Repeated calls from keys, clicks or close return here, so the server gets one choice.
        if (sent) return;
        sent = true;
        lastSent = choice;
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(entityId);
        buf.writeByte(choice);
        ClientPlayNetworking.send(CurseNet.ANSWER, buf);
        // sent is already true, so the overridden close goes straight to super instead of calling
        // answer again.
        method_25419();
    }

    /** Answers the open prompt from outside the screen, e.g. keys 1-4. */
    public static boolean press(int choice) {
        // Returns false when no prompt is open, so the caller can let the key do its usual job.
        class_310 mc = class_310.method_1551();
        if (!(mc.field_1755 instanceof KuchisakeScreen s)) return false;
        s.answer(choice);
        return true;
    }

    /** Flags of the open prompt, or -1 when none is open. */
    public static int openFlags() {
        return class_310.method_1551().field_1755 instanceof KuchisakeScreen s
                ? s.flags : -1;
    }

    // ======================================================================
    // Screen
    // ======================================================================
    /** The prompt never pauses the game. */
    public boolean method_25421() { return false; }

    @Override
    public void method_25393() {
        super.method_25393();
        // Once an answer is out, the caster and timeout checks stop.
        if (sent) return;
        class_310 mc = class_310.method_1551();
        // The caster counts as gone when there is no world or no such entity, or it is removed. A
        // living caster also counts as gone when it is not alive or its field_6213 is positive.
        class_1297 caster = mc.field_1687 == null ? null : mc.field_1687.method_8469(entityId);
        boolean gone = !(caster != null && !caster.method_31481()
                && !(caster instanceof class_1309 le && (!le.method_5805() || le.field_6213 > 0)));
        // Close without answering once the caster is gone, or once the time plus
        // a two-second grace has run out.
        if (gone || ClientState.ticks - openedAt > total + 40) {
            sent = true;
            selfClosed++;
            // Calls super directly, so no ANSWER packet is sent for a timeout or a lost caster.
            // With total = 200, this fires once more than 240 ticks have passed.
            super.method_25419();
        }
    }

    /** Closing without a choice sends the fourth answer. */
    @Override
    public void method_25419() {
        // Escape or any other close without a choice counts as the fourth card (SILENT).
        if (!sent) answer(Kuchisake.SILENT);
        else super.method_25419();
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // GLFW key codes 1-4 are consecutive, so key 1 maps to choice 0 and key 4 to choice 3; the
        // keypad row is mapped the same way.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_4) { answer(key - GLFW.GLFW_KEY_1); return true; }
        if (key >= GLFW.GLFW_KEY_KP_1 && key <= GLFW.GLFW_KEY_KP_4) { answer(key - GLFW.GLFW_KEY_KP_1); return true; }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Uses the boxes from the last rendered frame. Before the first render every box is
        // zero-width, so no click can match.
        for (int i = 0; i < 4; i++) {
            int[] b = boxes[i];
            if (mx >= b[0] && mx < b[2] && my >= b[1] && my < b[3]) { answer(i); return true; }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public void method_25420(class_332 ctx) { /* no vanilla background */ }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        int w = field_22789, h = field_22790;
        // age counts ticks including the partial tick. k runs from 1 at opening to 0 at the
        // deadline, and grace eases from 0 to 1 over the first 5 ticks.
        double t = ClientState.time(delta);
        double age = t - openedAt;
        float k = (float) class_3532.method_15350(1.0 - age / total, 0.0, 1.0);   // countdown
        float grace = (float) Easing.outCubic(Easing.prog(age, 0, 5));        // fade-in
        boolean s2 = stage2(flags);

        // -- surround: gradients top and bottom, then a tint over everything ----
        ctx.method_25296(0, 0, w, h / 3, PixelText.alpha(0x60F4F2EC, grace), 0x00F4F2EC);
        ctx.method_25296(0, h * 2 / 3, w, h, 0x00F4F2EC, PixelText.alpha(0x60F4F2EC, grace));
        ctx.method_25294(0, 0, w, h, PixelText.alpha(s2 ? 0x70100406 : 0x58000000, grace));

        class_327 tr = field_22793;
        // Two cards and a 6 px gap take about 78% of the width, held to 96-200 px per card. For w
        // = 400: (int)(312 - 6) / 2 = 153. For w = 200 the result 75 is raised to 96.
        int cardW = Math.min(200, Math.max(96, (int) (w * 0.78f - 6) / 2));
        // Roughly a seventh of the height, held to 32-46 px; h = 240 gives 34.
        int cardH = Math.max(32, Math.min(46, h / 7));
        int gridH = cardH * 2 + 6;

        // The title is scaled to fit the screen width.
        int titleScale = Math.max(2, Math.min(4, PixelText.fit(tr, field_22785, w * 0.8f, 4)));
        // The face is drawn at 2x on screens at least 330px tall.
        int faceScale = h >= 330 ? 2 : 1;
        int faceSize = 48 * faceScale;
        final int subH = 9;
        // Total height of the stacked parts: face, title, subtitle, card grid, meter, timer line
        // and key line, each with its gap.
        int content = faceSize + 4 + PixelText.height(titleScale) + 4 + subH + 8
                + gridH + 8 + 5 + 4 + subH + 4 + subH;
        // Centres that stack vertically, but lifts it to keep at least 54 px free below and never
        // starts it above y = 4.
        int top = Math.max(4, Math.min((h - content) / 2, h - 54 - content));

        // The face; stage 2 uses the lower half of the texture.
        int faceX = w / 2 - faceSize / 2;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, grace);
        // Draws a 48x48 region from the 48x96 texture, with v offset 48 for stage 2, stretched to
        // faceSize.
        ctx.method_25293(FACE, faceX, top, faceSize, faceSize, 0, s2 ? 48 : 0, 48, 48, 48, 96);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();

        int ty = top + faceSize + 4;
        // Stage 2 colours the title and shakes it briefly after opening.
        int accent = s2 ? 0xFFF2C8C8 : 0xFFF4F2EC;
        // A sine shake that shrinks linearly to zero at age 12. Its offset is at most 2 px after
        // rounding.
        float jitter = s2 ? (float) Math.sin(age * 1.7) * Math.max(0, 1f - (float) age / 12f) : 0;
        PixelText.draw(ctx, tr, field_22785, w / 2f - PixelText.width(tr, field_22785, titleScale) / 2f + Math.round(jitter * 2),
                ty, titleScale, PixelText.alpha(accent, grace), 0);
        ty += PixelText.height(titleScale) + 4;
        class_5250 sub = class_2561.method_43471(s2 ? "screen.quatero.kuchisake.sub2" : "screen.quatero.kuchisake.sub");
        PixelText.draw(ctx, tr, sub, w / 2f - PixelText.width(tr, sub, 1) / 2f, ty, 1,
                PixelText.alpha(0xFFB8B4C8, grace), 0);
        ty += subH + 8;

        // Left edge of the grid, centred from the two columns plus the 6 px gap.
        int x0 = w / 2 - (cardW * 2 + 6) / 2;
        hover = -1; lastCards = 0;
        for (int c = 0; c < 4; c++) {
            int col = c % 2, row = c / 2;
            // Each card fades in over five ticks, starting one tick after the previous card (card
            // 0 from age 1 to 6, card 3 from 4 to 9). It also slides up by up to 6 px.
            float build = (float) Easing.outCubic(Easing.prog(age, 1 + c, 6 + c));
            int cx = x0 + col * (cardW + 6), cy = ty + row * (cardH + 6) + Math.round((1 - build) * 6);
            // The stored box includes the slide offset, so clicks hit the card where it is drawn
            // on this frame.
            boxes[c] = new int[] { cx, cy, cx + cardW, cy + cardH };
            boolean focus = mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH;
            if (focus) hover = c;
            // The third card is greyed and struck through when spent.
            boolean spent = c == 2 && sosoDead();
            // The spent fill and grey text replace the per-card colours from BODY and FG.
            int body = spent ? 0xE837A238 : BODY[c], fg = spent ? 0xFF9A9A9A : FG[c];
            int fill = PixelText.alpha(focus ? PixelUi.lighten(body, 0.15f) : body, build);
            // Fill plus a top highlight and bottom shade.
            PixelUi.box(ctx, cx, cy, cx + cardW, cy + cardH, fill,
                    PixelText.alpha(PixelUi.lighten(fill | 0xff000000, 0.3f), build),
                    PixelText.alpha(PixelUi.darken(fill | 0xff000000, 0.4f), build));
            // White outline on hover, black otherwise.
            int frame = PixelText.alpha(focus ? 0xffffffff : 0xff000000, build);
            PixelUi.outline(ctx, cx - 1, cy - 1, cx + cardW + 1, cy + cardH + 1, frame);

            // Numeral badge in the top-left corner.
            int badge = PixelText.alpha(PixelUi.darken(fill | 0xff000000, 0.35f), build);
            ctx.method_25294(cx + 3, cy + 3, cx + 13, cy + 13, badge);
            PixelText.draw(ctx, tr, String.valueOf(c + 1), cx + 6, cy + 4, 1,
                    PixelText.alpha(fg, build), 0);

            class_5250 label = class_2561.method_43471("screen.quatero.kuchisake.choice." + c);
            // Label scale is at most 2, chosen to fit the card width minus 34 px kept clear for
            // the badge and margins.
            int sLabel = PixelText.fit(tr, label, cardW - 34, 2);
            // The first card's text is drawn plain.
            if (c == 0 && !spent) plain(ctx, tr, label, cx + cardW / 2f - PixelText.width(tr, label, sLabel) / 2f,
                    cy + 5, sLabel, PixelText.alpha(fg, build));
            else PixelText.draw(ctx, tr, label, cx + cardW / 2f - PixelText.width(tr, label, sLabel) / 2f,
                    cy + 5, sLabel, PixelText.alpha(fg, build), 0);

            class_5250 hint = class_2561.method_43471(spent
                    ? "screen.quatero.kuchisake.spent" : "screen.quatero.kuchisake.hint." + c);
            // The hint line is left out entirely when it is wider than the card minus an 8 px
            // margin, instead of being shrunk.
            if (PixelText.width(tr, hint, 1) <= cardW - 8) {
                float hx = cx + cardW / 2f - PixelText.width(tr, hint, 1) / 2f;
                if (c == 0 && !spent) plain(ctx, tr, hint, hx, cy + cardH - 11, 1,
                        PixelText.alpha(fg, build * 0.8f));
                else PixelText.draw(ctx, tr, hint, hx, cy + cardH - 11, 1,
                        PixelText.alpha(fg, build * 0.75f), 0);
            }
            if (spent) {  // struck through
                // The strike line is one pixel tall, through the vertical middle of the scaled
                // label.
                ctx.method_25294(cx + 6, cy + 5 + PixelText.height(sLabel) / 2,
                        cx + cardW - 6, cy + 6 + PixelText.height(sLabel) / 2, PixelText.alpha(0xFF9A9A9A, build));
            }
            // Counts the cards drawn on this frame; the loop always reaches four.
            lastCards++;
        }
        ty += gridH + 8;

        // -- one countdown for all four cards ----------------------------------
        PixelUi.meter(ctx, x0, ty, cardW * 2 + 6, 5, k, s2 ? 0xFFE8B8B8 : 0xFFF4F2EC, 0xC0101214);
        ty += 9;
        // k * total is the number of ticks left, divided by 20 ticks per second and rounded up.
        // For total = 200 and k = 0.51, that is 102 ticks, 5.1 s, shown as 6.
        int secsLeft = (int) Math.ceil(k * total / 20f);
        class_5250 timer = class_2561.method_43469("screen.quatero.kuchisake.timer", secsLeft);
        PixelText.draw(ctx, tr, timer, w / 2f - PixelText.width(tr, timer, 1) / 2f, ty, 1,
                PixelText.alpha(0xFFB8B4C8, grace), 0);
        ty += subH + 4;
        class_5250 keys = class_2561.method_43471("screen.quatero.kuchisake.keys");
        PixelText.draw(ctx, tr, keys, w / 2f - PixelText.width(tr, keys, 1) / 2f, ty, 1,
                PixelText.alpha(0xFF8A8698, grace), 0);

        // Lets the base class draw any child widgets on top of the prompt.
        super.method_25394(ctx, mx, my, delta);
    }

    /** Unshadowed text at an integer scale; skipped when nearly transparent. */
    static void plain(class_332 ctx, class_327 tr, class_2561 t, float x, float y, int scale, int argb) {
        // Alpha below 8 out of 255 is skipped, which also covers the first frames of each fade-in.
        if (argb >>> 24 < 8) return;
        class_4587 ms = ctx.method_51448();
        ms.method_22903();
        // The position is rounded to whole pixels before any scaling, so scaled glyphs stay on the
        // pixel grid.
        ms.method_46416(Math.round(x), Math.round(y), 0);
        if (scale != 1) ms.method_22905(scale, scale, 1);
        ctx.method_51439(tr, t, 0, 0, argb, false);
        // The matching pop restores the matrix, so the translate and scale do not leak into later
        // drawing.
        ms.method_22909();
    }

    // ======================================================================
    // HUD elements
    // ======================================================================
    private static String watchName = "";
    private static int watchFlags;
    private static int watchState = -1;
    private static double watchAt;
    /** End of the notice. -1 = nothing to show. */
    private static double watchUntil = -1;

    public static int watchFrames;
    /** -1 the question was asked; 0-3 the answer given. */
    public static int lastWatchState = -9;

    private static void watch(int id, String who, int flags, int state, int ticks) {
        watchId = id; watchName = who; watchFlags = flags; watchState = state;
        watchAt = ClientState.ticks;
        // The question lingers longer than an answer.
        watchUntil = ClientState.ticks + Math.max(40, Math.min(ticks, state < 0 ? 220 : 60));
        lastWatchState = state;
    }

    /**
     * Notice for players watching someone else's prompt. While the question is
     * open it is only shown if the caster is present and its ring is active.
     */
    static void hudWatch(class_332 ctx, float delta) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn without a player, or when the options flag field_1842 is set.
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        if (watchUntil < 0) return;
        double t = ClientState.time(delta);
        // An expired notice resets watchUntil to -1, so later frames return at the earlier check.
        if (t > watchUntil) { watchUntil = -1; return; }

        // An open question is hidden, though not expired, while the caster is missing, is not a
        // Kuchisake, or has ring state 0.
        if (watchState < 0 && mc.field_1687 != null) {
            class_1297 e = mc.field_1687.method_8469(watchId);
            if (!(e instanceof Kuchisake k) || k.ringState() == 0) return;
        }
        // Opacity eases in over 4 ticks after arrival and fades linearly over the last 8 ticks
        // before watchUntil.
        float a = (float)(Easing.outCubic(Easing.prog(t, watchAt, watchAt + 4))
                * (1 - Easing.prog(t, watchUntil - 8, watchUntil)));
        if (a <= 0.02f) return;

        class_327 tr = mc.field_1772;
        class_5250 line = watchState < 0
                ? class_2561.method_43469("hud.quatero.kuchi.watch.ask", watchName)
                : class_2561.method_43469("hud.quatero.kuchi.watch.answer", watchName,
                        class_2561.method_43471("screen.quatero.kuchisake.choice."
                                + class_3532.method_15340(watchState, 0, 3)));
        // The heading is the prompt's own title.
        class_5250 head = class_2561.method_43471(stage2(watchFlags)
                ? "screen.quatero.kuchisake.title2" : "screen.quatero.kuchisake.title");

        int sw = ctx.method_51421();
        // The panel width is the wider of the two text lines plus 12 px of padding and 20 px for
        // the face icon.
        int w = Math.max(PixelText.width(tr, line, 1), PixelText.width(tr, head, 1)) + 12 + 20;
        int h = 24;
        int x = sw / 2 - w / 2, y = 22;
        PixelUi.panel(ctx, x, y, x + w, y + h, PixelUi.withAlpha(0xD0101014, a));

        // Accent stripe coloured by the answer.
        int accent = watchState == Kuchisake.PRETTY ? 0xFFE8D8C0 : watchState == Kuchisake.NOT_PRETTY ? 0xFFD8454F
                : watchState == Kuchisake.SOSO ? 0xFF9AB0D0 : 0xFFF4F2EC;
        ctx.method_25294(x + 1, y + 1, x + 2, y + h - 1, PixelUi.withAlpha(accent, a));

        // The face, as on the prompt.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, a);
        // The same 48x48 face region as the prompt uses, shrunk to 16x16.
        ctx.method_25293(FACE, x + 4, y + 4, 16, 16, 0, stage2(watchFlags) ? 48 : 0, 48, 48, 48, 96);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();

        PixelText.draw(ctx, tr, head, x + 24, y + 3, 1, PixelText.alpha(0xFFF4F2EC, a), 0);
        PixelText.draw(ctx, tr, line, x + 24, y + 13, 1, PixelText.alpha(PixelUi.lighten(accent, 0.2f), a), 0);
        watchFrames++;
    }

    // ======================================================================
    // The slit overlay, shown after a punishment
    // ======================================================================
    static double slitAt = -1000;

    public static int slitFrames;

    static void punished() { slitAt = ClientState.ticks; }

    /** Four frames, two ticks each, then a fade out; a red flash at the start. */
    static void hudSlit(class_332 ctx, float delta) {
        // Ticks since the punishment; anything before it or more than 26 ticks after draws
        // nothing.
        double t = ClientState.time(delta) - slitAt;
        if (t < 0 || t > 26) return;
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        // phase = floor(t / 2), clamped to 0-3. For example, t = 5 gives phase 2, and from t = 6
        // on it stays at 3.
        int phase = (int) class_3532.method_15350(Math.floor(t / 2), 0.0, 3.0);
        // Full opacity until t = 16, then a linear fade to zero at t = 26.
        float fade = (float) (1 - Easing.prog(t, 16, 26));
        // The red flash starts at alpha 0.35 and falls to zero over the first 3 ticks.
        if (t < 3) ctx.method_25294(0, 0, sw, sh, PixelUi.withAlpha(0xFF8E0A12, (float)(0.35 * (1 - t / 3))));
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, fade);
        // Stretches one 256x144 row of the 256x576 sheet, at v = phase * 144, over the whole
        // screen.
        ctx.method_25293(SLIT, 0, 0, sw, sh, 0, phase * 144, 256, 144, 256, 576);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
        slitFrames++;
    }
}
