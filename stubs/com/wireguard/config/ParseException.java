// Stands in for com.wireguard.config.ParseException of wireguard-android: a value of a config line
// that could not be read as the type it must hold.
package com.wireguard.config;

public final class ParseException extends Exception {
    public ParseException(Class<?> parsingClass, CharSequence text, String message) {
        super("Could not read \"" + text + "\" as " + parsingClass.getSimpleName() + ": " + message);
    }
}
