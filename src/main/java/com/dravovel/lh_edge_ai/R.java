package com.dravovel.lh_edge_ai;

public final class R {
    private R() {}
}
