package mivino;

/**
 * A connection that TransmissionChannel.disconnect leaves in place.
 */
public class IdleConnection extends TransmissionFutureListener {
}
