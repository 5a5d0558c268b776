package io.github.dorralor.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public class CommandUtil {
    public static void sendClientCommand(class_746 player, String command) {
        // The slash is added here, so callers pass the command without one.
        player.method_43496(class_2561.method_43470("/" + command));
    }
}
