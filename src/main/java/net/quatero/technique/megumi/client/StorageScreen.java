package net.quatero.technique.megumi.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.client.ClientBreak;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.technique.megumi.ShadowStorageHandler;
import net.quatero.technique.megumi.TenShadowsNet;
import net.quatero.technique.megumi.TenShadowsTechnique;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_344;
import net.minecraft.class_465;
import net.minecraft.class_490;

/** Shadow Storage GUI. */
@Environment(EnvType.CLIENT)
public class StorageScreen extends class_465<ShadowStorageHandler> {

    static final class_2960 TEX = Draw.tex("ui/shadow_storage");
    /** The small open-storage button in the inventory's top-right corner. */
    static final class_2960 BUTTON = Draw.tex("ui/ts_storage_button");
    /** Top edge of the storage panel. */
    static final int TEX_ROW0 = 17;
    /** Top of the lower panel. */
    static final int TEX_LOWER = 35;
    // y offsets of the player inventory rows and the hotbar within the lower panel
    static final int TEX_INV = 83;
    static final int TEX_HOTBAR = 141;

    // top-left of a slot cell in the texture, for the slot hover frame
    static final int FRAME_U = 7, FRAME_V = 17;

    public StorageScreen(ShadowStorageHandler handler, class_1661 inv, class_2561 title) {
        super(handler, inv, title);
        // 176 wide; the broken layout uses the fixed 166 height, otherwise the height grows with
        // the storage rows.
        this.field_2792 = 176;
        this.field_2779 = broken() ? 166 : ShadowStorageHandler.height(handler.rows);
        // The inventory label sits 94 above the panel bottom. With a height of 166 that gives 72.
        this.field_25270 = this.field_2779 - 94; // keep "Inventory" above the slot grid
    }

    /** Whether the storage layout is switched off, falling back to the plain fixed-size panel. */
    static boolean broken() {
        return ClientBreak.on("storage");
    }

    /** Y shift of the region below the storage rows (0 for a single row or the broken layout). */
    int shift() {
        // Each storage row past the first adds 18 px. For example, 3 rows gives 36.
        return broken() ? 0 : (this.field_2797.rows - 1) * 18;
    }

    /** Every dark slot-square's GUI [x0,y0,x1,y1]. */
    public java.util.List<int[]> frames() {
        java.util.List<int[]> r = new java.util.ArrayList<>();
        if (broken()) {
            // a single row of nine storage slots
            for (int c = 0; c < 9; c++) r.add(box(field_2776 + FRAME_U + c * 18, field_2800 + FRAME_V));
        } else {
            // Only slots backed by the storage inventory get a square. A slot's x/y is inside its
            // frame, so 1 is subtracted.
            for (class_1735 s : this.field_2797.field_7761) {
                if (s.field_7871 == this.field_2797.storage)
                    r.add(box(field_2776 + s.field_7873 - 1, field_2800 + s.field_7872 - 1));
            }
        }
        int s = shift();
        // Three main inventory rows, 18 px apart, starting at TEX_INV below the shifted top.
        for (int row = 0; row < 3; row++)
            for (int c = 0; c < 9; c++) r.add(box(field_2776 + FRAME_U + c * 18, field_2800 + s + TEX_INV + row * 18));
        for (int c = 0; c < 9; c++) r.add(box(field_2776 + FRAME_U + c * 18, field_2800 + s + TEX_HOTBAR));
        return r;
    }

    /**
     * One 18x18 slot cell with its top-left at (x0, y0).
     */
    static int[] box(int x0, int y0) { return new int[]{x0, y0, x0 + 18, y0 + 18}; }

    /** This panel's GUI-space [x0,y0,x1,y1]. */
    public int[] panelRect() {
        return new int[]{ field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779 };
    }

    @Override
    protected void method_2389(class_332 ctx, float delta, int mouseX, int mouseY) {
        if (broken()) { // the whole panel drawn in one piece
            ctx.method_25290(TEX, field_2776, field_2800, 0, 0, field_2792, field_2779, 256, 256);
            return;
        }
        // the panel grown to fit this storage's rows: the top cap, a stretched band behind the storage rows,
        // then the lower part moved down by the shift.
        ctx.method_25290(TEX, field_2776, field_2800, 0, 0, field_2792, TEX_ROW0, 256, 256); // top cap
        // Stretches the 8-px band at texture v=44 to rows*18 px, filling the space behind the
        // storage rows.
        ctx.method_25293(TEX, field_2776, field_2800 + TEX_ROW0, field_2792, this.field_2797.rows * 18, 0, 44.0F, field_2792, 8, 256, 256);
        // each dark slot-square 1px inside its cell
        for (class_1735 s : this.field_2797.field_7761) {
            if (s.field_7871 == this.field_2797.storage) {
                ctx.method_25290(TEX, field_2776 + s.field_7873 - 1, field_2800 + s.field_7872 - 1,
                    7, TEX_ROW0, 18, 18, 256, 256);
            }
        }
        // the lower part of the texture, moved as one below the storage rows
        int s = shift();
        // The texture's lower part spans v 35 to 166 (131 px), the same height as the broken
        // panel. It is drawn lower by the shift.
        ctx.method_25290(TEX, field_2776, field_2800 + 35 + s, 0, 35, field_2792, 131, 256, 256);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Dim the world first and draw tooltips last, so tooltips sit above the slots.
        this.method_25420(ctx);
        super.method_25394(ctx, mouseX, mouseY, delta);
        this.method_2380(ctx, mouseX, mouseY);
    }

    @Override
    protected void method_2388(class_332 ctx, int mouseX, int mouseY) {
        // keep the stock labels readable on the dark backing
        ctx.method_51439(this.field_22793, this.field_22785, this.field_25267, this.field_25268, 0xE8E9F0, false);
        ctx.method_51439(this.field_22793, this.field_29347, this.field_25269, this.field_25270, 0xB8C0FF, false);
    }

    /** Adds the storage button to the top-right of the player inventory while Ten Shadows is active. */
    static void registerButton() {
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (!(screen instanceof class_490)) return;
            if (!TenShadowsTechnique.ID.equals(ClientState.technique)) return; // not Ten Shadows
            // Centres the stock 176x166 inventory, then steps 22 px in from its right edge and 22
            // px above its top. For example, w=400 gives x=266.
            int x = (w - 176) / 2 + 176 - 22, y = (h - 166) / 2 - 22;
            // A 20x20 button using the upper half of a 20x40 texture, with the hovered state 20 px
            // lower. A click sends an empty STORAGE packet.
            Screens.getButtons(screen).add(new class_344(x, y, 20, 20, 0, 0, 20, BUTTON, 20, 40,
                b -> ClientPlayNetworking.send(TenShadowsNet.STORAGE, PacketByteBufs.create()),
                class_2561.method_43471("container.quatero.shadow_storage")));
        });
    }
}
