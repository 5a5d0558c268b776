// Stand-in for the game's client network handler: it keeps the commands that it sends to the server.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_634 {
   public final List<String> commands = new ArrayList<>();

   public void method_45731(String command) {
      commands.add(command);
   }
}
