package org.bukkit.inventory;

/** Stand-in for Bukkit's ItemStack: the stand-in server gives each player one item to drop or keep. */
public class ItemStack {
}
