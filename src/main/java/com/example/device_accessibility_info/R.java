package com.example.device_accessibility_info;

public final class R {
    private R() {
    }
}
