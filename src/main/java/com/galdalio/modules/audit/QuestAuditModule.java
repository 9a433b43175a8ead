/*
 * Starts the quest auditor only when the quest service is available. It registers the audit
 * service and the /questaudit command, and can schedule a one-time summary in the server log.
 */
package com.galdalio.modules.audit;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.module.ModuleDependencyException;
import com.galdalio.modules.quests.QuestService;

import java.util.List;

import org.bukkit.Bukkit;

/** Module shell for the quest auditor. */
public final class QuestAuditModule implements com.galdalio.module.Module {

    private QuestAuditService service;

    @Override
    public String id() {
        return "questaudit";
    }

    @Override
    public void enable(GaldaLioPlugin plugin) throws ModuleDependencyException {
        // Throwing ModuleDependencyException lets ModuleManager log a warning and leave this
        // module off while the other modules continue.
        QuestService quests = plugin.services().get(QuestService.class)
                .orElseThrow(() -> new ModuleDependencyException(
                        "the 'quests' module is disabled, so there is no quest package to audit."));

        service = new QuestAuditService(plugin, quests);
        plugin.services().register(QuestAuditService.class, service);

        new QuestAuditCommand(plugin, service).register("questaudit");

        // The summary runs unless audit.run-on-startup is false; the runTaskLater delay is counted
        // in server ticks.
        if (plugin.getConfig().getBoolean("audit.run-on-startup", true)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> logSummary(plugin), 160L);
        }
    }

    /** Logs a one-line summary so server owners notice a newly broken quest in the log. */
    private void logSummary(GaldaLioPlugin plugin) {
        // service is assigned in enable before this task is scheduled, so it is set when the task
        // runs.
        List<AuditFinding> findings = service.audit();
        long errors = findings.stream().filter(f -> f.severity() == AuditFinding.Severity.ERROR).count();
        long warnings = findings.stream().filter(f -> f.severity() == AuditFinding.Severity.WARNING).count();

        // INFO findings are not counted, so a package with only info findings logs "no problems
        // found".
        if (errors == 0 && warnings == 0) {
            plugin.getLogger().info("Quest package audit: no problems found.");
            return;
        }
        plugin.getLogger().warning("Quest package audit: " + errors + " error(s) and "
                + warnings + " warning(s). Run /questaudit for details.");
    }
}
