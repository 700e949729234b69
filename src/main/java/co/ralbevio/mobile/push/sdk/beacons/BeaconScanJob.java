/*
 * Runs Bluetooth beacon scanning as a chain of jobs that reschedule themselves.
 * startBluetoothScanning starts a chain when no task id is stored or when the stored next scan
 * time is far overdue; initScanTask stores a fresh random task id that marks the current chain.
 * Each job run checks the registration state and compares its task's id with the stored one. It
 * then scans with a new BeaconDetector for a foreground- or background-dependent duration. When
 * the scan stops, the job finishes itself and schedules the next job with the same task after the
 * matching interval.
 */
package co.ralbevio.mobile.push.sdk.beacons;

import android.app.job.JobParameters;
import android.content.Context;
import android.os.Handler;

import co.ralbevio.mobile.push.sdk.job.MceJobService;

import app.jobs.BackoffJobTask;
import app.jobs.JobManager;
import app.mce.EventDispatcher;
import app.mce.MceApplication;
import app.mce.RegistrationState;
import beacon.BeaconScanScheduler;
import scan.ScanRunnable;
import scan.ScanTask;
import app.net.DateUtils;
import app.net.Logger;

import java.util.Date;
import java.util.UUID;

public class BeaconScanJob implements BackoffJobTask {

    @Override
    public void onStopJob(MceJobService service, Object jobData) {
        stopScanJob(service, (ScanTask) jobData);
    }

    public void stopScanJob(MceJobService service, ScanTask scanTask) {
    }

    @Override
    public long[] getBackoffIntervals(Context context) {
        return null;
    }

    public static void startBluetoothScanning(Context context) {
        String taskId = BeaconScanScheduler.getScanTaskId(context);
        Logger.d("@Location.@Bluetooth.@Scanner", "Bluetooth scanning init " + taskId, "Bcn");
        if (taskId != null) {
            long nextScanAt = BeaconScanScheduler.getNextScanTime(context);
            // delta is how far the planned scan time lies in the past; a planned time still in the
            // future gives a negative delta and keeps the chain.
            long delta = System.currentTimeMillis() - nextScanAt;
            Logger.d("@Location.@Bluetooth.@Scanner", "Next bluetooth scan task was scheduled to "
                    + DateUtils.toStringSafe(new Date(nextScanAt)) + ". Gap is " + delta, "Bcn");
            // 54,000,000 ms is 15 hours, so a scan planned 16 hours ago (delta 57,600,000) starts
            // a new chain.
            if (delta > 54000000L) {
                Logger.d("@Location.@Bluetooth.@Scanner", "Gap is too big, reinitializing bluetooth scan", "Bcn");
                initScanTask(context);
            }
        } else {
            initScanTask(context);
        }
    }

    private static void initScanTask(Context context) {
        // Replacing the stored id makes any job of an older chain fail the id check in
        // startScanJob and stop instead of rescheduling.
        String taskId = UUID.randomUUID().toString();
        Logger.d("@Location.@Bluetooth.@Scanner", "Initializing a new bluetooth scanning with task id " + taskId,
                "Bcn");
        BeaconScanScheduler.setScanTaskId(context, taskId);

        ScanTask scanTask = new ScanTask(taskId);
        // A chain that died mid-scan (process killed before finishJob) leaves its registry entry,
        // which would refuse the new job.
        JobManager.cancelJob(context, BeaconScanJob.class);
        JobManager.scheduleJob(context, new BeaconScanJob(), scanTask);

        // Records one second ahead as the next scan time, which startBluetoothScanning later
        // compares against now.
        long nextTime = System.currentTimeMillis() + 1000L;
        Logger.d("@Location.@Bluetooth.@Scanner", "Next bluetooth scan task is scheduled to " +
                DateUtils.toStringSafe(new Date(nextTime)), "Bcn");
        BeaconScanScheduler.setNextScanTime(context, nextTime);
    }

    @Override
    public boolean shouldReschedule() {
        return false;
    }

    @Override
    public boolean onStartJob(Context context, MceJobService service,
                              Object jobData, JobParameters jobParams, String jobId) {
        return startScanJob(context, service, (ScanTask) jobData, jobParams, jobId);
    }

    public boolean startScanJob(final Context context, final MceJobService service,
                                final ScanTask scanTask, final JobParameters jobParams, final String jobId) {
        RegistrationState state = EventDispatcher.getInstance().getRegistrationState(context);
        // A stopped or unregistered SDK ends the chain: the job is finished and nothing is
        // rescheduled.
        if (RegistrationState.STOPPED.equals(state) || RegistrationState.UNREGISTERED.equals(state)) {
            service.finishJob(jobParams, scanTask, this, jobId, true, -1, true);
            return true;
        }

        final String taskId = scanTask.getTaskId();
        final String currentTaskId = BeaconScanScheduler.getScanTaskId(context);
        Logger.d("@Location.@Bluetooth.@Scanner", "Starting bluetooth scanner job: task id: " + taskId + ", current task id: " +
                currentTaskId, "Bcn", "Task");

        // Returning false without finishJob covers both a missing id and a stale id below, and
        // neither schedules a follow-up job.
        if (currentTaskId == null) {
            Logger.d("@Location.@Bluetooth.@Scanner", "No bluetooth scanner task detected. Aborting",
                    "Bcn", "Task");
            return false;
        } else if (taskId.equals(currentTaskId)) {
            // The handler binds to the calling thread's Looper and later runs scanRunnable there
            // to end the scan.
            final Handler handler = new Handler();
            final ScanRunnable scanRunnable = new ScanRunnable(context) {
                @Override
                public void run() {
                    Logger.d("@Location.@Bluetooth.@Scanner", "Bluetooth scanner scan stop task is called for " + taskId,
                            "Bcn", "Task");
                    // Foreground state is read again at stop time, so the next interval follows
                    // where the app is then, not where it was when the scan began.
                    boolean foreground = MceApplication.getCurrentForegroundActivity() != null;
                    scanner.stopScan(scanState);
                    service.finishJob(jobParams, scanTask, BeaconScanJob.this, jobId, true, -1, true);
                    // The extra 1 ms gives a positive delay even if the stored interval is 0.
                    long scanInterval = 1 + (foreground ? BeaconScanScheduler.getForegroundScanInterval(this.context) : BeaconScanScheduler.getBackgroundScanInterval(this.context));
                    Logger.d("@Location.@Bluetooth.@Scanner", "Scheduling next bluetooth scan: " +
                            "foreground = " + foreground + " scanInterval = " + scanInterval, "Bcn", "Task");
                    JobManager.scheduleJobAt(this.context, new BeaconScanJob(), scanTask, scanInterval);
                    long nextTime = System.currentTimeMillis() + scanInterval;
                    Logger.d("@Location.@Bluetooth.@Scanner", "Next bluetooth scan task is scheduled to " +
                            DateUtils.toStringSafe(new Date(nextTime)), "Bcn", "Task");
                    BeaconScanScheduler.setNextScanTime(this.context, nextTime);
                }
            };
            boolean foreground = MceApplication.getCurrentForegroundActivity() != null;
            // The same +1 ms rule applies here; the scan lasts this long before scanRunnable stops
            // it.
            long scanDuration = 1 + (foreground ? BeaconScanScheduler.getForegroundScanDuration(context) : BeaconScanScheduler.getBackgroundScanDuration(context));
            Logger.d("@Location.@Bluetooth.@Scanner", "Bluetooth scan is foreground = " + foreground +
                    ", duration = " + scanDuration, "Bcn", "Task");
            BluetoothScanner bluetoothScanner = new BluetoothScanner(context, handler, scanRunnable);
            // The runnable needs the scanner to stop it, so the scanner is attached before
            // startScan.
            scanRunnable.setScanner(bluetoothScanner);
            bluetoothScanner.addListener(new BeaconDetector(context));
            if (bluetoothScanner.startScan(foreground)) {
                handler.postDelayed(scanRunnable, scanDuration);
            } else {
                // If the scan cannot start, the stop path runs at once, so the job still finishes
                // and the chain still gets its next run.
                scanRunnable.run();
            }
        } else {
            Logger.d("@Location.@Bluetooth.@Scanner", "Not current scan id " + taskId + " (" + currentTaskId + "). Aborting",
                    "Bcn", "Task");
            // not a current request to scan
            return false;
        }
        return true;
    }
}
