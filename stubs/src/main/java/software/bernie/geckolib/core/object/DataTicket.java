// Stand-in for GeckoLib's DataTicket (software.bernie.geckolib.core.object.DataTicket): a typed key for data handed to animation state.
package software.bernie.geckolib.core.object;

public record DataTicket<D>(String id, Class<? extends D> objectType) {
    @Override
    public String toString() { return "DataTicket[" + id + "]"; }
}
