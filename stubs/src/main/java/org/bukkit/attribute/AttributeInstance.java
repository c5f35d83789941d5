// Stand-in for the Bukkit API: an attribute's value on an entity.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
