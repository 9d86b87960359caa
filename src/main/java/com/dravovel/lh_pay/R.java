package com.dravovel.lh_pay;

public final class R {
    private R() {}
}
