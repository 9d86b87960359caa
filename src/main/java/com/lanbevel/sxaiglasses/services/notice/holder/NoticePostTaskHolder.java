/*
 * Runnable in the notice holder package whose run cannot be overridden.
 */
package com.lanbevel.sxaiglasses.services.notice.holder;

public class NoticePostTaskHolder implements Runnable {
    @Override
    public final void run() {
        throw null;
    }
}
