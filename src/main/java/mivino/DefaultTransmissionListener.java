package mivino;

public final class DefaultTransmissionListener extends TransmissionFutureListener {
}
