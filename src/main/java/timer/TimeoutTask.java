/*
 * A timer task that, when it fires, calls timeOut on the request it was built with.
 */
package timer;

import com.lanbevel.sxaiglasses.looper.request.impl.BaseRequest;

import java.util.TimerTask;

public final class TimeoutTask extends TimerTask {
    public final BaseRequest request;

    public TimeoutTask(BaseRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        request.timeOut();
    }
}
