/*
 * Alert listener for certified push messages. Before display it reads the message id and
 * expiration date from its payload, and it stops the alert when the id is already recorded or the
 * date has passed. After display it reports through the parent class and then records the id. The
 * record is a static JSON object loaded lazily from preferences, written back after each change
 * and guarded by cacheLock.
 */
package app.notification;

import android.content.Context;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.Message;
import app.api.PushAttribution;
import app.attribute.StringAttribute;
import app.net.DateUtils;
import app.net.Logger;

public class CertificationAlertAction
        extends ReportAlertAction
{
    /**
     * Maps a message id to a millisecond time; it is null until first loaded and is then shared by
     * all instances.
     */
    private static JSONObject certifiedCache;
    private static final Object cacheLock = new Object();

    protected Date receivedTime;
    protected String messageId;
    protected Date expirationDate;


    private static JSONObject getCertifiedCache()
    {
        return certifiedCache;
    }


    /**
     * On first load, entries whose stored time lies more than seven days (604,800,000 ms) in the
     * past are removed and the pruned set is saved. A load failure leaves an empty set cached, so
     * later calls do not retry. Callers hold cacheLock.
     */
    private static JSONObject loadCertifiedCache( Context context )
    {
        JSONObject cache = getCertifiedCache();

        try
        {
            if ( cache == null )
            {
                cache = new JSONObject( NotificationPreferences.getCertifiedAlerts( context ) );

                setCertifiedCache( cache );

                Iterator iter = cache.keys();
                List expired = new LinkedList();

                while ( iter.hasNext() )
                {
                    String key = ( String )iter.next();
                    long received = cache.getLong( key );

                    // The stored time is the message's expiration time, so an entry stored with
                    // time T stays until the current time passes T + 604,800,000.
                    if ( received + 7 * 24 * 60 * 60 * 1000 < System.currentTimeMillis() )
                    {
                        expired.add( key );
                    }
                }
                if ( !expired.isEmpty() )
                {
                    for ( Object o : expired )
                    {
                        String key = ( String )o;
                        Logger.debug( "CertificationAlertAction", "Removing expired certified message entry " + key );
                        cache.remove( key );
                    }
                    NotificationPreferences.setCertifiedAlerts( context, cache.toString() );
                }
            }
        }
        catch ( Exception e )
        {
            Logger.error( "CertificationAlertAction", "Failed to load certified alerts" );
            cache = new JSONObject();
            setCertifiedCache( cache );
        }
        return cache;
    }


    private static void setCertifiedCache( JSONObject certified )
    {
        certifiedCache = certified;
    }


    /**
     * Reports the event through the parent and then records the id with its expiration time, so
     * onAlertHandled stops a repeat delivery. If parsing or reporting fails, the error is logged
     * and the id is not recorded.
     */
    @Override
    public synchronized void onAlertReceived( Context context, Message message, JSONObject payload, boolean intercepted,
                                              PushAttribution.AlertOrigin origin )
    {
        try
        {
            Logger.debug( "CertificationAlertAction", "Processing alert " + payload );
            // This sets receivedTime to now and reloads the id and expiration date that
            // buildEvents and getPushState read.
            parseCertification( payload );
            super.onAlertReceived( context, message, payload, intercepted, origin );

            //Also save the alert id so we know we've processed it
            synchronized ( cacheLock )
            {
                JSONObject cache = loadCertifiedCache( context );
                cache.put( messageId, expirationDate.getTime() );
                NotificationPreferences.setCertifiedAlerts( context, cache.toString() );
            }
        }
        catch ( Exception e )
        {
            Logger.error( "CertificationAlertAction", "Failed to create certification event", e );
        }
    }


    /**
     * When the message has expired, an inactive event is sent and its id is recorded before
     * returning. Any error is logged and returns false, so the alert then proceeds.
     */
    @Override
    public synchronized boolean onAlertHandled( Context context, Message message, JSONObject payload, PushAttribution.AlertOrigin origin )
    {
        //If the alert was already processed or is expired, return true
        //This stops other processing on this alert, so it is not shown

        try
        {
            parseCertification( payload );

            // Loaded on first use, so ids stored before a process restart are seen too.
            JSONObject certified;
            synchronized ( cacheLock )
            {
                certified = loadCertifiedCache( context );
            }

            if ( certified != null && certified.has( messageId ) )
            {
                Logger.debug( "CertificationAlertAction", "Alert already processed: " + messageId );
                return true;
            }

            if ( expirationDate.before(receivedTime) )
            {
                Logger.debug( "CertificationAlertAction", "Expired alert processed: " + messageId );
                // active is false here, and getPushState reports expired because receivedTime is
                // after expirationDate.
                sendEvent( context, receivedTime, message, false, origin );
                synchronized ( cacheLock )
                {
                    JSONObject cache = loadCertifiedCache( context );
                    cache.put( messageId, expirationDate.getTime() );
                    NotificationPreferences.setCertifiedAlerts( context, cache.toString() );
                }
                return true; //Expired, don't show it, bail.
            }
        }
        catch ( Exception e )
        {
            Logger.error( "CertificationAlertAction", "Failed checking past message certification",  e );
        }
        return false;
    }


    @Override
    protected List buildEvents( boolean active, PushAttribution.AlertOrigin origin )
    {
        List attrs = super.buildEvents( active, origin );

        attrs.add( new StringAttribute( "certifiedPushMessageId", messageId ) );
        return attrs;
    }


    @Override
    protected String getPushState( boolean active )
    {
        // For example, an expiration one second before receipt gives expired whatever the value of
        // active.
        return receivedTime.after( expirationDate ) ? "expired" : super.getPushState( active );
    }


    protected void parseCertification( JSONObject payload )
            throws JSONException
    {
        receivedTime = new Date( System.currentTimeMillis() );
        // getString throws when either certification key is missing.
        messageId = payload.getString( "certifiedPushMessageId" );
        expirationDate = DateUtils.parseDate( payload.getString( "expirationDate" ) );
    }
}
