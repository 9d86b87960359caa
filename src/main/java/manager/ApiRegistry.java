package manager;

import java.util.List;

import sdkapi.Api;

/**
 * The API objects that WifiTransmissionSdk.init creates, at the index of their ApiEnum type.
 */
public abstract class ApiRegistry {
    public static List<Api> apis;
}
