// Stand-in for the Paper API: a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    File getDataFolder();

    /** A resource packed with the plug-in, or null when there is none. */
    InputStream getResource(String name);

    Logger getLogger();

    Server getServer();
}
