/*
 * Cancels combat that involves players who are not logged in: their attacks on entities, mob
 * targeting when Config.blockMonsterTarget() is on, and damage both taken and dealt when
 * Config.blockDamage() is on. Each handler asks LoginManager for the player's status on every
 * event.
 */
package com.garvomex.safelogin.event;

import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.manager.LoginManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "safe_login")
public class CombatHandler {
    private static boolean isBlocked(Player player) {
        return !LoginManager.isLoggedIn(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (isBlocked(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Runs at lowest priority, so the null target set here is what remains after other handlers
     * have changed it. The target is cleared when the new target is a blocked player, and also
     * when a blocked player is the one choosing a target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!Config.blockMonsterTarget()) return;
        if (event.getNewTarget() instanceof ServerPlayer target && isBlocked(target))
            event.setNewTarget(null);
        if (event.getEntity() instanceof ServerPlayer player && isBlocked(player))
            event.setNewTarget(null);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!Config.blockDamage()) return;
        if (event.getEntity() instanceof ServerPlayer player && isBlocked(player))
            event.setCanceled(true);
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker && isBlocked(attacker))
            event.setCanceled(true);
    }

}
