/*
 * Per-player login state carried as a capability and saved to and restored from an NBT
 * CompoundTag. MovementHandler reads the start time, both positions and the position flag from it
 * to decide when to time out or pull back a player who has not logged in. Each field is written
 * under its own key. Each position is split into three int components and rebuilt as a new
 * BlockPos on load.
 */
package com.garvomex.safelogin.manager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.util.INBTSerializable;

/**
 * 登录状态 capability，支持序列化
 */
public class LoginCapability implements INBTSerializable<CompoundTag> {
    private boolean loggedIn = false;
    /**
     * Both positions start at BlockPos.f_121853_, which MovementHandler treats as unset when it
     * chooses an anchor.
     */
    private BlockPos loginPos = BlockPos.f_121853_;
    private BlockPos firstLoginPos = BlockPos.f_121853_;
    /**
     * A value of 0 means no login timer is running, and MovementHandler skips both its timeout and
     * movement checks for the player while it stays 0.
     */
    private long loginStartTime = 0;
    /**
     * Gates whether loginPos may serve as the anchor; while false, MovementHandler falls back to
     * firstLoginPos.
     */
    private boolean positionInitialized = false;
    private int initDelayTicks = 0;
    private boolean promptSent = false;

    /**
     * serializeNBT and deserializeNBT share these key strings, so editing one changes both sides.
     * Data already saved under an old key string would no longer be read back.
     */
    private static final String KEY_LOGGED_IN = "LoggedIn";
    private static final String KEY_LOGIN_POS_X = "LoginPosX";
    private static final String KEY_LOGIN_POS_Y = "LoginPosY";
    private static final String KEY_LOGIN_POS_Z = "LoginPosZ";
    private static final String KEY_FIRST_LOGIN_POS_X = "FirstLoginPosX";
    private static final String KEY_FIRST_LOGIN_POS_Y = "FirstLoginPosY";
    private static final String KEY_FIRST_LOGIN_POS_Z = "FirstLoginPosZ";
    private static final String KEY_LOGIN_START_TIME = "LoginStartTime";
    private static final String KEY_POSITION_INITIALIZED = "PositionInitialized";
    private static final String KEY_INIT_DELAY_TICKS = "InitDelayTicks";
    private static final String KEY_PROMPT_SENT = "PromptSent";

    public boolean isLoggedIn() { return loggedIn; }
    public void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }
    public BlockPos getLoginPos() { return loginPos; }
    public void setLoginPos(BlockPos pos) { this.loginPos = pos; }
    public BlockPos getFirstLoginPos() { return firstLoginPos; }
    public void setFirstLoginPos(BlockPos pos) { this.firstLoginPos = pos; }
    public long getLoginStartTime() { return loginStartTime; }
    public void setLoginStartTime(long time) { this.loginStartTime = time; }
    public boolean isPositionInitialized() { return positionInitialized; }
    public void setPositionInitialized(boolean initialized) { this.positionInitialized = initialized; }
    public int getInitDelayTicks() { return initDelayTicks; }
    public void setInitDelayTicks(int ticks) { this.initDelayTicks = ticks; }
    public boolean isPromptSent() { return promptSent; }
    public void setPromptSent(boolean sent) { this.promptSent = sent; }

    @Override
    public CompoundTag serializeNBT() {
        // The start time is compared against System.currentTimeMillis by MovementHandler. Because
        // it is restored unchanged, the elapsed time after a reload includes any time that passed
        // while the data was stored.
        CompoundTag tag = new CompoundTag();
        tag.m_128379_(KEY_LOGGED_IN, loggedIn);
        tag.m_128405_(KEY_LOGIN_POS_X, loginPos.m_123341_());
        tag.m_128405_(KEY_LOGIN_POS_Y, loginPos.m_123342_());
        tag.m_128405_(KEY_LOGIN_POS_Z, loginPos.m_123343_());
        tag.m_128405_(KEY_FIRST_LOGIN_POS_X, firstLoginPos.m_123341_());
        tag.m_128405_(KEY_FIRST_LOGIN_POS_Y, firstLoginPos.m_123342_());
        tag.m_128405_(KEY_FIRST_LOGIN_POS_Z, firstLoginPos.m_123343_());
        tag.m_128356_(KEY_LOGIN_START_TIME, loginStartTime);
        tag.m_128379_(KEY_POSITION_INITIALIZED, positionInitialized);
        tag.m_128405_(KEY_INIT_DELAY_TICKS, initDelayTicks);
        tag.m_128379_(KEY_PROMPT_SENT, promptSent);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        loggedIn = false; // 每次从磁盘加载时，玩家默认未登录
        // Positions are rebuilt from three separate int reads, so a saved default position comes
        // back equal to f_121853_ and still counts as unset.
        loginPos = new BlockPos(
                tag.m_128451_(KEY_LOGIN_POS_X),
                tag.m_128451_(KEY_LOGIN_POS_Y),
                tag.m_128451_(KEY_LOGIN_POS_Z)
        );
        firstLoginPos = new BlockPos(
                tag.m_128451_(KEY_FIRST_LOGIN_POS_X),
                tag.m_128451_(KEY_FIRST_LOGIN_POS_Y),
                tag.m_128451_(KEY_FIRST_LOGIN_POS_Z)
        );
        loginStartTime = tag.m_128454_(KEY_LOGIN_START_TIME);
        positionInitialized = tag.m_128471_(KEY_POSITION_INITIALIZED);
        initDelayTicks = tag.m_128451_(KEY_INIT_DELAY_TICKS);
        promptSent = tag.m_128471_(KEY_PROMPT_SENT);
    }
}
