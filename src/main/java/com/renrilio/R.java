package com.renrilio;

public final class R {
    private R() {}
}
