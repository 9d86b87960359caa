/*
 * Holds one shared, mutable default buffer size of 128 for transmission code.
 */
package config;

/**
 * 传输相关常量
 */
public abstract class TransmissionConstants {
    public static int DEFAULT_BUFFER_SIZE = 128;
}
