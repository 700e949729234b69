package co.ralbevio.mobile.push.sdk.session;

import android.content.Context;
import android.os.Bundle;

import app.events.EventsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.mce.EventDispatcher;

import storage.DatabaseConfig;

import app.mce.BroadcastAction;

import app.net.DateUtils;
import app.net.Logger;

import app.attribute.NumberAttribute;

import event.ApplicationEvent;

/**
 * Utility class to start and end sessions
 */
public abstract class SessionManager {
    /**
     * Ends a session, and optionally starts a new session
     *
     * @param context          Android context
     * @param endedSession     The last session, which is about to end
     * @param newSessionStart  If it is time for a new session, provide the start time of the new session
     */
    public static void endSession(Context context, Session endedSession, Date newSessionStart) {
        // The ended session must have both a start and an end date, because both are formatted
        // here and subtracted when the length is computed.
        Logger.log(
            "SessionManager",
            "Ending current session ["
            + DateUtils.formatIso(endedSession.getStartDate())
            + " - "
            + DateUtils.formatIso(endedSession.getEndDate())
            + "]"
        );
        //clear session information in case the SDK application (or device) is stopped before a new session starts
        DatabaseConfig.setBackgroundTime(context, null);
        DatabaseConfig.setSessionStartDate(context, null);
        DatabaseConfig.setSessionLastActivity(context, null);
        sendSessionEndedEvent(context, endedSession);
        Bundle sessionEndInfo = new Bundle();
        sessionEndInfo.putLong("co.ralbevio.mobile.push.sdk.EVENT_TIME", endedSession.getEndDate().getTime());
        sessionEndInfo.putLong("co.ralbevio.mobile.push.sdk.SESSION_LENGTH", endedSession.getLengthMinutes());
        // The end broadcast always goes out before the new session's start broadcast, so listeners
        // see the old session close first.
        EventDispatcher.sendBroadcast(context, BroadcastAction.SESSION_END, sessionEndInfo, null);
        if (newSessionStart != null) {
            Logger.log("SessionManager", "Starting a new session at " + DateUtils.formatIso(newSessionStart) + " after ending last session");
            startSession(context, newSessionStart);
        }
    }


    /**
     * This builds a list with exactly one attribute, the length in whole minutes, which becomes
     * the parameter list of the sessionEnded event.
     */
    private static List buildSessionLengthParams(Session endedSession) {
        List params = new ArrayList(1);
        long sessionLength = endedSession.getLengthMinutes();
        params.add(new NumberAttribute("sessionLength", sessionLength));
        Logger.log("SessionManager", "Session length: " + sessionLength + " minutes [" + (endedSession.getEndDate().getTime() - endedSession.getStartDate().getTime()) + " ms]");
        return params;
    }


    /**
     * Builds the last session based on session activity
     *
     * @param context Android context
     * @return the last session
     */
    public static Session restoreSession(Context context) {
        // With no stored start, the result is a session whose start and end are both null.
        Date sessionStart = DatabaseConfig.getSessionStartDate(context);
        Date sessionEnd = null;
        if (sessionStart != null) {
            Logger.log("SessionManager", "Found session start: " + DateUtils.formatIso(sessionStart));
            final Date backgroundSince = DatabaseConfig.getBackgroundTime(context);
            if (backgroundSince != null) {
                Logger.log("SessionManager", "App in background since: " + DateUtils.formatIso(backgroundSince));
                // With tracking on, a backgrounded session ends only once the time in background
                // exceeds the timeout. Otherwise the end date stays null and the session is still
                // open.
                if (DatabaseConfig.isSessionTrackingEnabled(context)) {
                    // The timeout is compared against a millisecond difference.
                    if (new Date().getTime() - backgroundSince.getTime() > DatabaseConfig.getSessionTimeout(context)) {
                        Logger.log("SessionManager", "Session timed out");
                        sessionEnd = backgroundSince;
                    }
                } else {
                    // With tracking off, a backgrounded session ends at the moment it went to the
                    // background.
                    sessionEnd = backgroundSince;
                }
            } else {
                if (!DatabaseConfig.isSessionTrackingEnabled(context)) {
                    // With tracking off and no background time, the session ends now.
                    sessionEnd = new Date();
                }
            }
        }
        return new Session(sessionStart, sessionEnd);
    }

    /**
     * Sends the session ended event
     *
     * @param context Android context
     * @param endedSession the ended session
     */
    private static void sendSessionEndedEvent(Context context, Session endedSession) {
        EventsManager.addEvent(context, new ApplicationEvent("sessionEnded", endedSession.getEndDate(), buildSessionLengthParams(endedSession)), false);
    }

    /**
     * Sends the session started event
     *
     * @param context         Android context
     * @param newSessionStart The start date of the new session
     */
    private static void sendSessionStartedEvent(Context context, Date newSessionStart) {
        EventsManager.addEvent(context, new ApplicationEvent("sessionStarted", newSessionStart, null), false);
    }


    /**
     * Starts a new session
     *
     * @param context         Android context
     * @param newSessionStart the Start date of the new session
     */
    public static void startSession(Context context, Date newSessionStart) {
        Logger.log("SessionManager", "Starting new session at: " + DateUtils.formatIso(newSessionStart));
        // Last activity starts at the start date, and background time is cleared, so
        // restoreSession treats the new session as open and in the foreground.
        DatabaseConfig.setSessionStartDate(context, newSessionStart);
        DatabaseConfig.setSessionLastActivity(context, newSessionStart);
        DatabaseConfig.setBackgroundTime(context, null);
        sendSessionStartedEvent(context, newSessionStart);
        Bundle sessionStartInfo = new Bundle();
        sessionStartInfo.putLong("co.ralbevio.mobile.push.sdk.EVENT_TIME", newSessionStart.getTime());
        EventDispatcher.sendBroadcast(context, BroadcastAction.SESSION_START, sessionStartInfo, null);
    }

    /**
     * A session, defined as a span of time between a start date and an end date
     */
    public static class Session {
        private Date startDate;
        private Date endDate;

        /**
         * Builds a new session
         *
         * @param startDate start date
         * @param endDate   end date (may be null)
         */
        public Session(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        /**
         * @return the end date of the session, or null if it has not ended
         */
        public Date getEndDate() {
            return endDate;
        }

        /**
         * @return The length of this session in minutes
         */
        public long getLengthMinutes() {
            // Integer division happens before Math.round, so the length is truncated. For example,
            // 150000 ms gives 2, not 3. This throws if the end date is null.
            return Math.round((getEndDate().getTime() - getStartDate().getTime()) / (60 * 1000));
        }

        /**
         * @return the start date of the session
         */
        public Date getStartDate() {
            return startDate;
        }
    }
}
