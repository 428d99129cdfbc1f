/*
 * Bukkit's version extends EntityDeathEvent instead.
 */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's PlayerDeathEvent: what the dead player drops, or keeps. */
public class PlayerDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;
    private int droppedExp;
    private boolean keepInventory;
    private boolean keepLevel;

    /**
     * The death message is dropped; Bukkit keeps it for getDeathMessage.
     */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player);
        this.drops = drops;
        this.droppedExp = droppedExp;
    }

    @Override public Player getEntity() { return (Player) entity; }
    public List<ItemStack> getDrops() { return drops; }
    public int getDroppedExp() { return droppedExp; }
    public void setDroppedExp(int exp) { droppedExp = exp; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keep) { keepLevel = keep; }
}
