// Stand-in for the Bukkit API: the attributes a plug-in reads.
package org.bukkit.attribute;

public enum Attribute { GENERIC_MOVEMENT_SPEED }
