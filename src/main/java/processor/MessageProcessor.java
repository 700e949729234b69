package processor;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

/**
 * Handles the messages of one sync channel, registered by name in MessageProcessorRegistry.
 */
public interface MessageProcessor
{
    void onReceive( Context context, JSONObject event );

    JSONObject transform( Context context, JSONObject event );

    boolean shouldProcess( Context context, boolean isReset );

    Result processBatch( Context context, List messages );

    void onStart( Context context );

    String getChannel( Context context );


    /**
     * Receives a plugin's initOptions (null when it has none); nothing to do by default.
     */
    default void init( Context context, JSONObject options )
    {
    }


    /**
     * What a batch gave: the messages that went through and whether any did.
     */
    class Result
    {
        private final MessageProcessor processor;
        private final List processedMessages;
        private final boolean uploaded;


        public Result( MessageProcessor processor, List processedMessages, boolean uploaded )
        {
            this.processor = processor;
            this.processedMessages = processedMessages;
            this.uploaded = uploaded;
        }


        public MessageProcessor getProcessor()
        {
            return processor;
        }


        public List getProcessedMessages()
        {
            return processedMessages;
        }


        public boolean isUploaded()
        {
            return uploaded;
        }
    }
}
