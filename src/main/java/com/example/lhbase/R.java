package com.example.lhbase;

public final class R {
    private R() {
    }
}
