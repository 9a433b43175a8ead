package com.galdalio.modules.audit;

import java.util.Locale;
import java.util.Map;

/**
 * One finding from {@link QuestAuditService}: a {@linkplain Severity severity}, a
 * translatable message key, and the tokens that message needs.
 */
public record AuditFinding(AuditFinding.Severity severity, String messageKey, Map<String, String> tokens) {

    /** How serious a finding is. Decides the marker in the report. */
    public enum Severity {

        /** Quest-breaking: players can get stuck or the quest can never complete. */
        ERROR("&c"),

        /** Quest-degrading: it works, but someone will notice. */
        WARNING("&e"),

        /** Worth knowing, never urgent. */
        INFO("&b");

        private final String colour;

        Severity(String colour) {
            this.colour = colour;
        }

        /** The colour code used to mark this severity in the report. */
        public String colour() {
            return colour;
        }

        /** The locale key for this severity's label. */
        public String messageKey() {
            // ERROR maps to "error", so report labels are looked up under audit.severity.error.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public AuditFinding {
        // Null tokens become an empty map, and the copy keeps later changes to the caller's map
        // out of the finding.
        tokens = tokens == null ? Map.of() : Map.copyOf(tokens);
    }

    public static AuditFinding error(String messageKey, Map<String, String> tokens) {
        return new AuditFinding(Severity.ERROR, messageKey, tokens);
    }

    public static AuditFinding warning(String messageKey, Map<String, String> tokens) {
        return new AuditFinding(Severity.WARNING, messageKey, tokens);
    }

    public static AuditFinding info(String messageKey, Map<String, String> tokens) {
        return new AuditFinding(Severity.INFO, messageKey, tokens);
    }
}
