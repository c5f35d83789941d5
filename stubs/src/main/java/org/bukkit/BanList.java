// Stand-in for the Bukkit API: the server's list of banned names.
package org.bukkit;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BanList {
    public enum Type { NAME }

    private final Set<String> names = new HashSet<>();

    public void addBan(String target, String reason, Date expires, String source) { names.add(target); }
    public boolean isBanned(String target) { return names.contains(target); }
    public void pardon(String target) { names.remove(target); }
}
