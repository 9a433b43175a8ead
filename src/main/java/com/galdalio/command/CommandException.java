/*
 * Carries a message key and its placeholder values from command logic to the code that catches it.
 * That code can then send translated text rather than a fixed string.
 */
package com.galdalio.command;

import java.util.Map;

/** Thrown by command logic to surface a user-facing message. */
public class CommandException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String messageKey;
    private final transient Map<String, String> placeholders;

    public CommandException(String messageKey) {
        this(messageKey, Map.of());
    }

    public CommandException(String messageKey, Map<String, String> placeholders) {
        super(messageKey);
        this.messageKey = messageKey;
        // Null becomes an empty map. Otherwise the map is copied, so later changes to the caller's
        // map are not seen.
        this.placeholders = placeholders == null ? Map.of() : Map.copyOf(placeholders);
    }

    public String messageKey() {
        return messageKey;
    }

    public Map<String, String> placeholders() {
        return placeholders;
    }
}
