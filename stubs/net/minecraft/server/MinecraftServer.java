// Stand-in for the Minecraft 1.20.1 dedicated server with Forge (host part): loads the mod as Forge
// would, keeps the world folder, the player list and the tick count, runs commands and console lines
// on one server thread and prints what players receive. Not the game's code; see STANDIN in README.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * No tick loop runs here: ticks happen only on the console's tick line, whereas the game ticks
 * about twenty times a second on its own. Start posts only ServerStartingEvent and stop only
 * ServerStoppedEvent, where Forge also posts the about-to-start, started and stopping events.
 */
public class MinecraftServer {
    private final Path gameDir;
    private final PrintStream out;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * Capability data of players who left is kept only in memory here and is lost at exit; the
     * game saves player data to the world's playerdata files.
     */
    private final Map<UUID, Map<ResourceLocation, CompoundTag>> savedCapabilities = new HashMap<>();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });
    public final ServerLevel overworld = new ServerLevel("minecraft:overworld");
    public final ServerLevel nether = new ServerLevel("minecraft:the_nether");
    public final EventBus forgeBus = new EventBus();
    public final EventBus modBus = new EventBus();
    private int tickCount;

    /** config/ and world/ are made in gameDir. */
    public MinecraftServer(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
    }

    public PlayerList m_6846_() { return playerList; }

    public int m_129921_() { return tickCount; }

    /** A path in the world folder. */
    public Path m_129843_(LevelResource resource) { return gameDir.resolve("world").resolve(resource.id).normalize(); }

    public CommandDispatcher<CommandSourceStack> getCommands() { return dispatcher; }

    public void print(String line) { out.println(line); }

    /** Runs a task on the server thread after what is queued there. */
    public void execute(Runnable task) { thread.execute(task); }

    /** Loads the mod and starts; throws when the mod refuses to start. */
    public void start() {
        call(() -> {
            try {
                // The world folder is always world under gameDir here; the game takes its name
                // from level-name in server.properties.
                Files.createDirectories(m_129843_(LevelResource.f_78182_));
                ModLoadingContext.configDir = gameDir.resolve("config");
                ModLoader.load(forgeBus, modBus);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            modBus.post(new RegisterCapabilitiesEvent());
            forgeBus.post(new RegisterCommandsEvent(dispatcher));
            forgeBus.post(new ServerStartingEvent(this));
            print("Server started");
        });
    }

    /** Runs one console line of the README; returns false once the server stopped. */
    public boolean console(String line) {
        String[] words = line.trim().split(" +");
        try {
            if (words[0].equals("wait")) {
                // Not on the server thread, so that scheduled kicks and disconnects go on meanwhile.
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            } else if (!words[0].isEmpty()) {
                call(() -> runLine(line.trim(), words));
            }
        } catch (RuntimeException e) {
            print("Error: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!words[0].equals("stop")) return true;
        thread.shutdown();
        return false;
    }

    protected void runLine(String line, String[] words) {
        switch (words[0]) {
            case "join" -> join(words[1], words[2], words.length > 3 && words[3].equals("op"));
            case "quit" -> player(words[1]).f_8906_.m_9942_(Component.m_237113_("Disconnected"));
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) tick();
            }
            case "stop" -> stop();
            default -> {
                if (line.startsWith("/")) {
                    performCommand(new CommandSourceStack(this, null, 4), line.substring(1));
                } else if (words.length > 1 && words[1].startsWith("/")) {
                    player(words[0]).f_8906_.f_9742_.receive(new ServerboundChatCommandPacket(line.substring(line.indexOf('/') + 1)));
                } else if (words.length > 1) {
                    act(player(words[0]), words, line);
                } else {
                    print("Unknown line: " + line);
                }
            }
        }
    }

    /** A player action line: posts what the game would post, or sends the packet through the channel. */
    private void act(ServerPlayer player, String[] words, String line) {
        String name = player.m_7755_().getString();
        ServerLevel level = player.m_9236_();
        switch (words[1]) {
            case "say" -> send(player, new ServerboundChatPacket(line.substring(line.indexOf("say") + 4)));
            case "move" -> send(player, new ServerboundMovePlayerPacket(number(words[2]), number(words[3]), number(words[4])));
            case "drop" -> send(player, new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.DROP_ITEM, player.m_20183_()));
            case "payload" -> {
                String[] id = words[2].split(":", 2);
                send(player, new ServerboundCustomPayloadPacket(new ResourceLocation(id[0], id[1])));
            }
            case "click" -> send(player, new ServerboundContainerClickPacket());
            case "packet" -> {
                try {
                    send(player, (Packet<?>) Class.forName("net.minecraft.network.protocol.game." + words[2])
                            .getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("No packet class " + words[2] + " without arguments");
                }
            }
            case "use" -> send(player, new ServerboundUseItemOnPacket(pos(words)));
            case "useitem" -> send(player, new ServerboundUseItemPacket());
            case "break" -> {
                send(player, new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos(words)));
                send(player, new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos(words)));
            }
            case "place" -> {
                BlockPos pos = pos(words);
                BlockState dirt = new BlockState("minecraft:dirt");
                if (report(name, new BlockEvent.EntityPlaceEvent(level, pos, dirt, player))) level.m_7731_(pos, dirt, 3);
            }
            case "pickup" -> {
                if (report(name, new EntityItemPickupEvent(player))) player.f_36095_.slots.add(new ItemStack("minecraft:apple", 1));
            }
            case "attack" -> {
                ServerPlayer other = player(words[2]);
                if (report(name, new AttackEntityEvent(player, other))) hurt(other, new DamageSource(player));
            }
            case "interact" -> report(name, new PlayerInteractEvent.EntityInteract(player, player(words[2])));
            case "targeted" -> {
                LivingChangeTargetEvent event = new LivingChangeTargetEvent(new LivingEntity(level, UUID.randomUUID(), "zombie"), player);
                forgeBus.post(event);
                print("* zombie targets " + (event.getNewTarget() == null ? "nobody" : event.getNewTarget().m_7755_().getString()));
            }
            case "hurt" -> hurt(player, new DamageSource(null));
            case "die" -> respawn(player);
            case "travel" -> {
                player.setLevel(level == overworld ? nether : overworld);
                print("* " + name + " is now in " + player.m_9236_().dimension);
                forgeBus.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
            }
            default -> print("Unknown line: " + line);
        }
    }

    private static double number(String word) { return Double.parseDouble(word); }

    private static BlockPos pos(String[] words) {
        return new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
    }

    private void send(ServerPlayer player, Packet<?> packet) {
        boolean handled = player.f_8906_.f_9742_.receive(packet);
        print("* " + player.m_7755_().getString() + ": " + packet.getClass().getSimpleName() + (handled ? " handled" : " dropped"));
    }

    /** Posts an event and says whether it was cancelled; true when it went through. */
    public boolean report(String name, Event event) {
        boolean cancelled = forgeBus.post(event);
        print("* " + name + ": " + event.getClass().getSimpleName() + (cancelled ? " cancelled" : " allowed"));
        return !cancelled;
    }

    /** Damage to a player: LivingAttackEvent, then LivingHurtEvent unless the attack was cancelled. */
    private void hurt(ServerPlayer victim, DamageSource source) {
        String name = victim.m_7755_().getString();
        // No health is lost here; only the two events are posted.
        if (report(name, new LivingAttackEvent(victim, source))) report(name, new LivingHurtEvent(victim, source));
    }

    /**
     * Death: a new player with the same UUID and fresh capabilities takes the old one's place. As
     * Forge does at death, the old capabilities are invalidated before Clone.
     */
    private void respawn(ServerPlayer old) {
        String name = old.m_7755_().getString();
        print(name + " died");
        ServerPlayer player = newPlayer(old.m_20148_(), name, old.m_20310_(4) ? 4 : 0);
        player.setGameMode(old.getGameMode());
        player.f_8906_ = old.f_8906_;
        old.f_8906_.player = player;
        playerList.m_11314_().set(playerList.m_11314_().indexOf(old), player);
        old.setRemoved();
        old.invalidateCaps();
        forgeBus.post(new PlayerEvent.Clone(player, old, true));
        print(name + " respawned");
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = playerList.m_11255_(name);
        if (player == null) throw new IllegalArgumentException("No player online named " + name);
        return player;
    }

    /** Parses, posts CommandEvent and, unless it was cancelled, runs the command. */
    public void performCommand(CommandSourceStack source, String command) {
        ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
        if (forgeBus.post(new CommandEvent(parse))) return;
        try {
            dispatcher.execute(parse);
        } catch (IllegalArgumentException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    private void join(String name, String address, boolean op) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // A second join under a name already online is refused here; the game instead disconnects
        // the player who is already online.
        if (playerList.m_11259_(uuid) != null) throw new IllegalArgumentException(name + " is already online");
        Connection connection;
        try {
            // The port is always 25565 here, not the client's own port.
            connection = new Connection(new InetSocketAddress(InetAddress.getByName(address), 25565));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + address);
        }
        ServerPlayer player = newPlayer(uuid, name, op ? 4 : 0);
        Map<ResourceLocation, CompoundTag> saved = savedCapabilities.getOrDefault(uuid, Map.of());
        player.getCapabilityProviders().forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> data && saved.containsKey(key)) {
                @SuppressWarnings("unchecked")
                INBTSerializable<CompoundTag> tagData = (INBTSerializable<CompoundTag>) data;
                tagData.deserializeNBT(saved.get(key));
            }
        });
        player.f_8906_ = new ServerGamePacketListenerImpl(this, connection, player);
        playerList.m_11314_().add(player);
        print(name + " joined the game");
        forgeBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A new player at the spawn point, with its capabilities attached. */
    protected ServerPlayer newPlayer(UUID uuid, String name, int permissionLevel) {
        ServerPlayer player = new ServerPlayer(this, overworld, uuid, name, permissionLevel);
        // Every player starts at this fixed point with bread here, not at the world spawn with an
        // empty inventory.
        player.setPos(8.5, 65, 8.5);
        player.f_36095_.slots.add(new ItemStack("minecraft:bread", 16));
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(player);
        forgeBus.post(event);
        player.setCapabilities(event);
        return player;
    }

    /** The player leaves: PlayerLoggedOutEvent, then its capability data is kept for the next join. */
    public void remove(ServerPlayer player) {
        if (!playerList.m_11314_().contains(player)) return;
        forgeBus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        Map<ResourceLocation, CompoundTag> saved = new HashMap<>();
        player.getCapabilityProviders().forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> data) saved.put(key, (CompoundTag) data.serializeNBT());
        });
        savedCapabilities.put(player.m_20148_(), saved);
        playerList.m_11314_().remove(player);
        player.setRemoved();
        player.invalidateCaps();
        player.f_8906_.f_9742_.channel().close();
        print(player.m_7755_().getString() + " left the game");
    }

    private void tick() {
        tickCount++;
        forgeBus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (ServerPlayer player : playerList.m_11314_()) {
            forgeBus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            forgeBus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        forgeBus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    private void stop() {
        // No players or worlds are saved here before the shutdown.
        for (ServerPlayer player : playerList.m_11314_()) player.f_8906_.m_9942_(Component.m_237113_("Server closed"));
        execute(() -> {
            forgeBus.post(new ServerStoppedEvent());
            print("Server stopped");
        });
    }

    /** Runs a task on the server thread and waits for it and for what it queued there. */
    private void call(Runnable task) {
        try {
            thread.submit(() -> {
                task.run();
                runChannelTasks();
            }).get();
            thread.submit(this::runChannelTasks).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The channels' event loops run the tasks given to them, such as the filter injection. */
    private void runChannelTasks() {
        for (ServerPlayer player : playerList.m_11314_()) player.f_8906_.f_9742_.channel().runPendingTasks();
    }
}
