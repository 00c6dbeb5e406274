package uts.sdk.modules.apfReminder;

public final class R {
    private R() {}

}
