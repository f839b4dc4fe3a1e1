package unnamed;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Keeps the messages in flight in memory.
 */
public class PacketPersistence extends MemoryPersistence {
}
