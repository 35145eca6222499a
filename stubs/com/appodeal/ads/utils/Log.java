// Stand-in for the Appodeal ad SDK's log settings (the SDK is not served by a public registry).
package com.appodeal.ads.utils;

public class Log {
    public enum LogLevel { debug }
}
