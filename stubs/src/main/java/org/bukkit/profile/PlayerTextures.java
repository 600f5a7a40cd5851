// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();

    void setSkin(URL skinUrl);
}
