// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {
    boolean awardCriteria(String criteria);

    boolean revokeCriteria(String criteria);

    Collection<String> getAwardedCriteria();
}
