package sdkapi;

/**
 * Marker of the SDK's public API objects; WifiTransmissionSdk.geApi returns one by ApiEnum.
 */
public interface Api {
}
