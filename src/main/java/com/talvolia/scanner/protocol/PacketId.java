package com.talvolia.scanner.protocol;

/**
 * Marks the packets of the scanner protocol; each packet class names its own ids.
 */
public interface PacketId {
}
