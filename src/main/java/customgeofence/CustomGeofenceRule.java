package customgeofence;

/**
 * One condition of a custom geofence: the named attribute compared with a threshold by an
 * operation, within delta.
 */
public class CustomGeofenceRule {
    private final String id;
    private final String attribute;
    private final double threshold;
    private final String operation;
    private final double delta;

    public CustomGeofenceRule(String id, String attribute, double threshold, String operation, double delta) {
        this.id = id;
        this.attribute = attribute;
        this.threshold = threshold;
        this.operation = operation;
        this.delta = delta;
    }

    public String getId() {
        return id;
    }

    public String getAttribute() {
        return attribute;
    }

    public double getThreshold() {
        return threshold;
    }

    public String getOperation() {
        return operation;
    }

    public double getDelta() {
        return delta;
    }
}
