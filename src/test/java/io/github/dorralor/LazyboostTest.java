/*
 * Checks three pieces of the mod through the same calls Example makes: the loader path starting an
 * entrypoint that logs its startup line to standard error, the order in which ChangeableValue
 * notifies and stores, and CommandUtil sending through the player's connection.
 */
package io.github.dorralor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.dorralor.example.Example;
import io.github.dorralor.util.ChangeableValue;
import io.github.dorralor.util.CommandUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

class LazyboostTest {
   @Test
   void loaderStartsTheEntrypointThatLogsItsLine() throws Exception {
      PrintStream err = System.err;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The line is looked for on standard error, so that stream goes into an autoflushing buffer;
      // the finally block puts the old stream back even if startMods throws, so later tests do not
      // write into the buffer.
      System.setErr(new PrintStream(out, true));
      try {
         Example.startMods();
      } finally {
         System.setErr(err);
      }
      assertTrue(out.toString().contains("INFO lazyboost - lazy boost loaded"), out.toString());
   }

   @Test
   void listenersSeeNewAndOldBeforeTheValueIsStored() {
      ChangeableValue<String> value = new ChangeableValue<>("a");
      List<String> seen = new ArrayList<>();
      // Reading get() inside the listener shows what is stored at call time: the expected "b,a,a"
      // means listeners run with the new and old value before the new value is stored.
      value.addLisener((now, before) -> seen.add(now + "," + before + "," + value.get()));
      value.set("b");
      assertEquals(List.of("b,a,a"), seen);
      assertEquals("b", value.get());
   }

   @Test
   void clientCommandIsSentThroughThePlayersConnection() {
      class_746 player = new class_746();
      CommandUtil.sendClientCommand(player, "home");
      assertEquals(List.of("home"), player.field_3944.commands);
   }
}
