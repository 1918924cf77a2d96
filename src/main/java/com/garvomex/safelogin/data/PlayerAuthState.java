/*
 * Holds one player's authentication state in memory: the current LoginState stage, the pending
 * password, the expected verification code and its colour map, a failed-attempt counter, the
 * pending kick task and an admin-notified flag. It is plain mutable data with no checks of its
 * own. The event handler sets the stage when a player joins, reads it to allow or cancel actions,
 * and stores and cancels the kick task through these accessors.
 */
package com.garvomex.safelogin.data;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * 单个玩家的运行时认证状态，仅存于内存。
 */
public class PlayerAuthState {

    public enum LoginState {
        /** 尚未注册，需要注册 */
        NOT_REGISTERED,
        /** 已注册但未登录，需要输入密码 */
        REGISTERED,
        /** 已登录 */
        LOGGED_IN,
        /** 正在验证码验证中 */
        VERIFYING
    }

    /**
     * A new state starts as NOT_REGISTERED, and the join handler then overwrites it based on
     * whether a stored password hash exists.
     */
    private LoginState state = LoginState.NOT_REGISTERED;

    /** 暂存的密码 */
    private String pendingPassword;

    /** 验证码验证时期望的验证码 */
    private String verifyCode;

    /** 该玩家的验证码颜色 map */
    private Map<Character, String> colorMap;

    /** 登录失败次数 */
    private int loginAttempts = 0;

    /** 10 秒超时踢人任务 */
    private ScheduledFuture<?> kickTask;

    /** 是否已通知管理员 */
    private boolean adminNotified = false;

    public LoginState getState() { return state; }
    public void setState(LoginState state) { this.state = state; }

    public String getPendingPassword() { return pendingPassword; }
    public void setPendingPassword(String pendingPassword) { this.pendingPassword = pendingPassword; }

    public String getVerifyCode() { return verifyCode; }
    public void setVerifyCode(String verifyCode) { this.verifyCode = verifyCode; }

    public Map<Character, String> getColorMap() { return colorMap; }
    public void setColorMap(Map<Character, String> colorMap) { this.colorMap = colorMap; }

    public int getLoginAttempts() { return loginAttempts; }
    /**
     * No bound is enforced here, so callers own the counting and any limit, and negative values
     * are accepted.
     */
    public void setLoginAttempts(int loginAttempts) { this.loginAttempts = loginAttempts; }

    public ScheduledFuture<?> getKickTask() { return kickTask; }
    public void setKickTask(ScheduledFuture<?> kickTask) { this.kickTask = kickTask; }

    public boolean isAdminNotified() { return adminNotified; }
    public void setAdminNotified(boolean adminNotified) { this.adminNotified = adminNotified; }
}
