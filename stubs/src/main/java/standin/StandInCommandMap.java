// Part of the Minecraft server stand-in (stubs/): the host program, not the Bukkit API.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Every command by label: plugin.yml commands as NAME and PLUGIN:NAME, the vanilla ones as NAME and
 * minecraft:NAME, aliases alike.
 */
public class StandInCommandMap extends SimpleCommandMap {
    private final StandInServer server;

    public StandInCommandMap(StandInServer server) {
        super(server);
        this.server = server;
        register("minecraft", new Vanilla("list", List.of(), 0, this::list));
        register("minecraft", new Vanilla("tp", List.of("teleport"), 1, this::teleport));
        register("minecraft", new Vanilla("msg", List.of("tell", "w"), 0, this::message));
        register("minecraft", new Vanilla("give", List.of(), 2, this::give));
        register("minecraft", new Vanilla("op", List.of(), 1, this::op));
    }

    /**
     * This returns nothing and reports no clash; Bukkit's register returns false when the plain
     * label was already taken.
     */
    public void register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT) + ":";
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(0, command.getName());
        for (String label : labels) {
            String key = label.toLowerCase(Locale.ROOT);
            knownCommands.putIfAbsent(key, command);
            knownCommands.put(prefix + key, command);
        }
    }

    /**
     * Runs a command line without its slash; false when no command has that label.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        // Bukkit's SimpleCommandMap returns false without a message for an unknown label, and
        // rethrows a failure as a CommandException; here the sender is told and the failure is
        // logged instead.
        String[] parts = commandLine.split(" ");
        Command command = knownCommands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("There is no /" + parts[0] + " command.");
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "/" + commandLine + " failed", ex);
            sender.sendMessage(ChatColor.RED + "That command failed; the server log tells why.");
        }
        return true;
    }

    /**
     * The command's own completions of a buffer such as "/tp Kn"; labels when it has no space yet.
     */
    public List<String> complete(CommandSender sender, String buffer) {
        // Here labels are offered without a permission check, and an unknown command gives an
        // empty list; Bukkit's tabComplete skips commands the sender may not use and gives null.
        String line = buffer.startsWith("/") ? buffer.substring(1) : buffer;
        int space = line.indexOf(' ');
        if (space < 0) {
            return knownCommands.keySet().stream().filter(label -> label.startsWith(line.toLowerCase(Locale.ROOT)))
                    .sorted().map(label -> "/" + label).collect(Collectors.toList());
        }
        Command command = knownCommands.get(line.substring(0, space).toLowerCase(Locale.ROOT));
        if (command == null) {
            return new ArrayList<>();
        }
        List<String> completions = command.tabComplete(sender, line.substring(0, space), line.substring(space + 1).split(" ", -1));
        return completions == null ? new ArrayList<>() : new ArrayList<>(completions);
    }

    private interface Action {
        void run(CommandSender sender, String[] args);
    }

    /**
     * A vanilla command; level 0 is open to everyone, higher levels to ops.
     */
    private static final class Vanilla extends Command {
        private final Action action;

        private Vanilla(String name, List<String> aliases, int level, Action action) {
            super(name, "", "/" + name, new ArrayList<>(aliases));
            this.action = action;
            setPermission("minecraft.command." + (name.equals("tp") ? "teleport" : name));
            if (level == 0) {
                StandInServer.DEFAULT_PERMISSIONS.add(getPermission());
            }
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            if (testPermission(sender)) {
                action.run(sender, args);
            }
            return true;
        }
    }

    private Player player(CommandSender sender, String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            sender.sendMessage(ChatColor.RED + "No online player is called " + name);
        }
        return player;
    }

    private void list(CommandSender sender, String[] args) {
        String names = server.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.joining(", "));
        sender.sendMessage("Online (" + server.getOnlinePlayers().size() + " of " + server.getMaxPlayers() + "): " + names);
    }

    private void teleport(CommandSender sender, String[] args) {
        if (args.length == 1 || args.length == 3) {
            if (!(sender instanceof Player self)) {
                sender.sendMessage(ChatColor.RED + "Only a player may be teleported without naming one");
                return;
            }
            String[] withSelf = new String[args.length + 1];
            withSelf[0] = self.getName();
            System.arraycopy(args, 0, withSelf, 1, args.length);
            args = withSelf;
        }
        if (args.length != 2 && args.length != 4) {
            sender.sendMessage(ChatColor.RED + "/tp takes [who] <player> or [who] <x> <y> <z>");
            return;
        }
        Player source = player(sender, args[0]);
        if (source == null) {
            return;
        }
        if (args.length == 2) {
            Player target = player(sender, args[1]);
            if (target != null) {
                source.teleport(target);
                sender.sendMessage("Moved " + source.getName() + " to " + target.getName());
            }
            return;
        }
        Location base = source.getLocation();
        try {
            Location to = new Location(base.getWorld(), coordinate(args[1], base.getX()), coordinate(args[2], base.getY()),
                    coordinate(args[3], base.getZ()), base.getYaw(), base.getPitch());
            source.teleport(to);
            sender.sendMessage("Moved " + source.getName() + " to " + to.getX() + " " + to.getY() + " " + to.getZ());
        } catch (NumberFormatException ex) {
            sender.sendMessage(ChatColor.RED + "Not a position: " + String.join(" ", Arrays.copyOfRange(args, 1, 4)));
        }
    }

    /**
     * Only "~" relative coordinates and plain numbers are read, not vanilla's "^" local
     * coordinates or selectors.
     */
    private static double coordinate(String input, double base) {
        return input.startsWith("~") ? base + (input.length() == 1 ? 0 : Double.parseDouble(input.substring(1))) : Double.parseDouble(input);
    }

    private void message(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "/msg takes <player> <text>");
            return;
        }
        Player target = player(sender, args[0]);
        if (target == null) {
            return;
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        String from = sender instanceof Player player ? player.getDisplayName() : "Server";
        target.sendMessage(ChatColor.GRAY + "" + ChatColor.ITALIC + from + " -> you: " + text);
        sender.sendMessage(ChatColor.GRAY + "" + ChatColor.ITALIC + "you -> " + target.getDisplayName() + ": " + text);
    }

    private void give(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "/give takes <player> <item> [amount]");
            return;
        }
        Player target = player(sender, args[0]);
        Material material = Material.matchMaterial(args[1]);
        if (target == null) {
            return;
        }
        if (material == null || material == Material.AIR) {
            sender.sendMessage(ChatColor.RED + "No item is called " + args[1]);
            return;
        }
        int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        StandInInventory inventory = (StandInInventory) target.getInventory();
        // The whole amount goes into one empty slot among the first 36. Unlike vanilla /give, it
        // is not capped at the stack size or merged into matching stacks.
        int slot = inventory.firstEmpty(36);
        if (slot < 0) {
            sender.sendMessage(ChatColor.RED + target.getName() + " has no room");
            return;
        }
        inventory.setItem(slot, new ItemStack(material, amount));
        sender.sendMessage(target.getName() + " got " + amount + " " + material.name());
    }

    private void op(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "/op takes <player>");
            return;
        }
        server.op(args[0]);
        sender.sendMessage(args[0] + " is now an operator");
    }
}
