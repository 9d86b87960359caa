package config;

/**
 * L2CAP PSM of the glasses' COC channel, set by CocServer.init.
 */
public final class CocConfig {
    public static int psm;
}
