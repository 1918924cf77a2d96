// Stand-in for Minecraft 1.20.1's ClickEvent. Not the game's code.
package net.minecraft.network.chat;

public class ClickEvent {
    /**
     * The game's enum has more actions.
     */
    public enum Action { RUN_COMMAND, SUGGEST_COMMAND }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }
}
