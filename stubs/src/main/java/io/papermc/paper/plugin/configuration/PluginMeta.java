// Stand-in for the Paper API: what plugin.yml says about a plug-in.
package io.papermc.paper.plugin.configuration;

/**
 * Only name and version are kept; in Paper, PluginMeta is an interface with more entries.
 */
public final class PluginMeta {

    private final String name;
    private final String version;

    public PluginMeta(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
