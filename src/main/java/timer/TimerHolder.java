/*
 * Holds one shared java.util.Timer, created when the class loads.
 */
package timer;

import java.util.Timer;

public final class TimerHolder {
    public final Timer timer = new Timer();

    public static final TimerHolder instance = new TimerHolder();
}
