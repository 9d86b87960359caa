package com.example.flutter_vitasync_protocol;

public final class R {
    private R() {
    }
}
