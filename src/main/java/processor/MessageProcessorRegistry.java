/*
 * Keeps a process-wide map from channel name to processor; registering a name again replaces its
 * processor, and an unknown name gives null.
 */
package processor;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide map from a sync channel name to its message processor.
 */
public abstract class MessageProcessorRegistry
{
    private static final Map processors = new HashMap();


    public static void registerProcessor( String name, MessageProcessor processor )
    {
        // Both methods lock the same map, since HashMap is not thread-safe.
        synchronized ( processors )
        {
            processors.put( name, processor );
        }
    }


    public static MessageProcessor getProcessor( String name )
    {
        synchronized ( processors )
        {
            return ( MessageProcessor )processors.get( name );
        }
    }
}
