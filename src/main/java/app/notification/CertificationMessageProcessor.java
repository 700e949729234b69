/*
 * Message processor whose only real step is processBatch, which feeds each sync message through
 * the alert processor; its other callbacks do nothing or return fixed values.
 */
package app.notification;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.Logger;
import processor.MessageProcessor;

public class CertificationMessageProcessor
        implements MessageProcessor
{
    @Override
    public void onReceive( Context context, JSONObject event )
    {

    }


    @Override
    public JSONObject transform( Context context, JSONObject event )
    {
        return event;
    }


    @Override
    public boolean shouldProcess( Context context, boolean isReset )
    {
        return true;
    }


    @Override
    public Result processBatch( Context context, List list )
    {
        List processed = new LinkedList();

        // Only errors from reading a message's alert or mce strings reach this catch. Those
        // messages are left out, while failures inside processAlert are logged there and the
        // message still counts as processed.
        for ( JSONObject message : ( List< JSONObject > )list )
        {
            try
            {
                AlertProcessor.processSyncMessage( context, message );
                processed.add( message );
            }
            catch ( JSONException e )
            {
                Logger.error( "CertificationMessageProcessor", "Failed to process certified message " + message, e );
            }
        }
        // The third argument is true when at least one message was processed.
        return new ProcessingResult( this, processed, !processed.isEmpty() );
    }


    @Override
    public void onStart( Context context )
    {

    }


    @Override
    public String getChannel( Context context )
    {
        return null;
    }


    public static class ProcessingResult
            extends Result
    {

        public ProcessingResult( MessageProcessor processor, List processedMessages, boolean uploaded )
        {
            super( processor, processedMessages, uploaded );
        }
    }
}
