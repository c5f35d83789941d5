// Stand-in for the Bukkit API: a world, holding the blocks the stand-in server was told of; all others are air.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class World {
    public final Map<List<Integer>, Material> blocks = new HashMap<>();
}
