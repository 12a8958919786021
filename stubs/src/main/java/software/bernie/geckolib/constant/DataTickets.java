// Stand-in for GeckoLib's DataTickets (software.bernie.geckolib.constant.DataTickets): the data keys the renderers fill in.
package software.bernie.geckolib.constant;

import net.minecraft.class_1297;

import software.bernie.geckolib.core.object.DataTicket;

public final class DataTickets {
    private DataTickets() { }

    /** The animation clock, in ticks. */
    public static final DataTicket<Double> TICK = new DataTicket<>("tick", Double.class);
    /** The entity being rendered. */
    public static final DataTicket<class_1297> ENTITY = new DataTicket<>("entity", class_1297.class);
}
