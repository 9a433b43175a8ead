/*
 * Builds the audit report for a command sender. It runs the audit service once, counts findings
 * per severity, and sends a header with those counts and the number of loaded quests. It then
 * sends one line per finding, up to a configured limit. With the argument "errors" only ERROR
 * findings are listed, though the header still counts every severity.
 */
package com.galdalio.modules.audit;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.command.AbstractCommand;
import com.galdalio.command.CommandException;
import com.galdalio.modules.quests.QuestService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * {@code /questaudit [errors]} &mdash; the quest-package auditor report.
 *
 * <p>Permission: {@code galdalio.admin.audit}.</p>
 */
public final class QuestAuditCommand extends AbstractCommand {

    public static final String PERMISSION = "galdalio.admin.audit";

    private final QuestAuditService audit;

    public QuestAuditCommand(GaldaLioPlugin plugin, QuestAuditService audit) {
        super(plugin);
        this.audit = audit;
    }

    @Override
    protected void run(CommandSender sender, String label, String[] args) throws CommandException {
        requirePermission(sender, PERMISSION);

        // Any other argument, including the "all" offered by tab completion, or no argument at
        // all, lists every severity.
        boolean errorsOnly = args.length > 0 && args[0].equalsIgnoreCase("errors");

        List<AuditFinding> findings = audit.audit();
        long errors = findings.stream().filter(f -> f.severity() == AuditFinding.Severity.ERROR).count();
        long warnings = findings.stream().filter(f -> f.severity() == AuditFinding.Severity.WARNING).count();
        long info = findings.stream().filter(f -> f.severity() == AuditFinding.Severity.INFO).count();

        // Falls back to 0 when no QuestService is registered.
        int questCount = plugin.services().get(QuestService.class)
                .map(quests -> quests.allQuests().size())
                .orElse(0);

        plugin.messages().send(sender, "audit.header", Map.of(
                "quests", Integer.toString(questCount),
                "errors", Long.toString(errors),
                "warnings", Long.toString(warnings),
                "info", Long.toString(info)));

        // An empty audit sends only the clean message, so the no-errors line at the end is reached
        // only when some warnings or info exist.
        if (findings.isEmpty()) {
            plugin.messages().sendBare(sender, "audit.clean", Map.of());
            return;
        }

        int shown = 0;
        int limit = plugin.getConfig().getInt("audit.max-lines", 60);
        for (AuditFinding finding : findings) {
            if (errorsOnly && finding.severity() != AuditFinding.Severity.ERROR) {
                continue;
            }
            // Post-increment: the test passes for the first limit findings and fires on the next
            // one, so the truncated line appears only when more remain. With 75 findings and the
            // default 60, sixty lines show and the count is 75 - 60 = 15; exactly 60 findings
            // gives no truncated line.
            if (shown++ >= limit) {
                plugin.messages().sendBare(sender, "audit.truncated", Map.of(
                        "count", Long.toString((errorsOnly ? errors : findings.size()) - limit)));
                break;
            }
            plugin.messages().sendBare(sender, "audit.line", Map.of(
                    "colour", finding.severity().colour(),
                    "severity", plugin.messages().text(sender, "audit.severity." + finding.severity().messageKey()),
                    "detail", plugin.messages().text(sender, finding.messageKey(), finding.tokens())));
        }

        if (errorsOnly && errors == 0) {
            plugin.messages().sendBare(sender, "audit.no-errors", Map.of());
        }
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Suggests nothing without the permission or past the first argument; matching is by
        // lower-cased prefix, so "E" offers "errors".
        if (!sender.hasPermission(PERMISSION) || args.length != 1) {
            return List.of();
        }
        return List.of("all", "errors").stream()
                .filter(option -> option.startsWith(args[0].toLowerCase(Locale.ROOT)))
                .toList();
    }
}
