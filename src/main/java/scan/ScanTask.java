package scan;

import java.io.Serializable;

/**
 * Job data of a BeaconScanJob: the id of the scan chain the job belongs to. Serializable, so the
 * job registry can store it.
 */
public class ScanTask implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String taskId;

    public ScanTask(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public String toString() {
        return "ScanTask{" + taskId + "}";
    }
}
