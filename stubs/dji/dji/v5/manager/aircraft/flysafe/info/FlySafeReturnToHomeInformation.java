// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager.aircraft.flysafe.info;

/** The way home meets a no-fly zone. */
public class FlySafeReturnToHomeInformation {
    private final FlySafeReturnToHomeEvent event; private final String description;
    public FlySafeReturnToHomeInformation(FlySafeReturnToHomeEvent event, String description) {
        this.event = event; this.description = description;
    }
    public FlySafeReturnToHomeEvent getEvent() { return event; }
    public String getDescription() { return description; }
}
