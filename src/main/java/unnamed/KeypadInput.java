/*
 * Turns keypad key codes into characters for the FormItem in target, using only static state. init
 * must run before onKey, setTarget or resetTiming, because each of them calls keyTimer. onKey
 * picks one path: direct insertion of positive codes when input is enabled, a symbol picker
 * overlay, a cycling input mode, raw digits in mode 3, or multi-tap. Multi-tap keeps lastKey,
 * lastPressTime and cycleIndex between calls and commits the composing character once a different
 * key arrives or 500 ms have passed.
 */
package unnamed;

/**
 * Routes key codes into the current FormItem. All state is static, so only one target is served
 * at a time. Digit keys use multi-tap: repeated presses pick successive characters from that key's
 * table.
 */
public final class KeypadInput extends Thread {
   private static final char[] keysAbc = new char[]{97, 98, 99, 50};
   private static final char[] keysDef = new char[]{100, 101, 102, 51};
   private static final char[] keysGhi = new char[]{103, 104, 105, 52};
   private static final char[] keysJkl = new char[]{106, 107, 108, 53};
   private static final char[] keysMno = new char[]{109, 110, 111, 54};
   private static final char[] keysPqrs = new char[]{112, 113, 114, 115, 55};
   private static final char[] keysTuv = new char[]{116, 117, 118, 56};
   private static final char[] keysWxyz = new char[]{119, 120, 121, 122, 57};
   private static final char[] keysSpace = new char[]{32, 48};
   private static final char[] keysSymbols = new char[]{46, 44, 63, 33, 49, 64, 45, 61, 58, 41, 40, 95};
   public static FormItem target = null;
   private static int lastKey;
   public static long lastPressTime;
   /**
    * Set back to 0 whenever it reaches the length of the pressed key's table, so it always indexes
    * within that table.
    */
   private static byte cycleIndex;
   public static CursorBlinker keyTimer;
   private static CharPicker picker;
   public static boolean uppercase = false;
   public static boolean typed = false;
   /**
    * Cycles through 0 to 3; setMode sets uppercase to match each value.
    */
   public static int mode = 0;
   public static final boolean enabled = ScreenManager.inputEnabled;

   public static void init() {
      picker = new CharPicker();
      keyTimer = new CursorBlinker();
      keyTimer.start();
   }

   public static void onKey(int key) {
      // When enabled is true, every positive code, 42 and 35 included, takes this branch. The
      // star, pound, digit and multi-tap branches are therefore reached only when enabled is false
      // or the code is not positive.
      if (enabled && key > 0) {
         target.insertChar((char) key);
         target.commitComposing();
         keyTimer.reset();
      } else if (key == 42) {
         target.commitComposing();
         picker.setListener(MultiTapInput.currentField);
         BaseScreen.display.setOverlay(picker);
      } else if (key == 35) {
         target.commitComposing();
         ++mode;
         if (mode > 3) {
            mode = 0;
         }

         setMode(mode);
      } else if (mode == 3 && key >= 48 && key <= 57) {
         target.insertChar((char) key);
         target.commitComposing();
         keyTimer.reset();
      } else {
         // repeated presses of the same key within 500 ms cycle through its characters
         long now;
         // The gap is measured from the previous press, not the first one. For example, three
         // presses of 50 about 300 ms apart give cycleIndex 0, 1, 2; a fourth press after 600 ms
         // commits and starts again at 0.
         if ((now = System.currentTimeMillis()) - lastPressTime < 500L && lastKey == key) {
            ++cycleIndex;
         } else {
            if (target != null) {
               target.commitComposing();
            }
            cycleIndex = 0;
         }

         lastPressTime = System.currentTimeMillis();
         keyTimer.reset();
         // Timing and lastPressTime are still updated when there is no target; only the insertion
         // is skipped.
         if (target == null) {
            return;
         }

         // Codes outside 48–57 match no case below: they insert nothing, but they still commit the
         // previous character, reset the timer and become lastKey.
         typed = true;
         switch (key) {
            case 48:
               if (cycleIndex >= keysSpace.length) {
                  cycleIndex = 0;
               }

               target.insertChar(keysSpace[cycleIndex]);
               break;
            case 49:
               if (cycleIndex >= keysSymbols.length) {
                  cycleIndex = 0;
               }

               target.insertChar(keysSymbols[cycleIndex]);
               break;
            case 50:
               if (cycleIndex >= keysAbc.length) {
                  cycleIndex = 0;
               }

               // Only the letter keys apply uppercase; the 48 and 49 tables are inserted as they
               // are.
               target.insertChar(uppercase ? Character.toUpperCase(keysAbc[cycleIndex]) : keysAbc[cycleIndex]);
               break;
            case 51:
               if (cycleIndex >= keysDef.length) {
                  cycleIndex = 0;
               }

               target.insertChar(uppercase ? Character.toUpperCase(keysDef[cycleIndex]) : keysDef[cycleIndex]);
               break;
            case 52:
               if (cycleIndex >= keysGhi.length) {
                  cycleIndex = 0;
               }

               target.insertChar(uppercase ? Character.toUpperCase(keysGhi[cycleIndex]) : keysGhi[cycleIndex]);
               break;
            case 53:
               if (cycleIndex >= keysJkl.length) {
                  cycleIndex = 0;
               }

               target.insertChar(uppercase ? Character.toUpperCase(keysJkl[cycleIndex]) : keysJkl[cycleIndex]);
               break;
            case 54:
               if (cycleIndex >= keysMno.length) {
                  cycleIndex = 0;
               }

               target.insertChar(uppercase ? Character.toUpperCase(keysMno[cycleIndex]) : keysMno[cycleIndex]);
               break;
            case 55:
               if (cycleIndex >= keysPqrs.length) {
                  cycleIndex = 0;
               }

               target.insertChar(uppercase ? Character.toUpperCase(keysPqrs[cycleIndex]) : keysPqrs[cycleIndex]);
               break;
            case 56:
               if (cycleIndex >= keysTuv.length) {
                  cycleIndex = 0;
               }

               target.insertChar(uppercase ? Character.toUpperCase(keysTuv[cycleIndex]) : keysTuv[cycleIndex]);
               break;
            case 57:
               if (cycleIndex >= keysWxyz.length) {
                  cycleIndex = 0;
               }

               target.insertChar(uppercase ? Character.toUpperCase(keysWxyz[cycleIndex]) : keysWxyz[cycleIndex]);
         }

         lastKey = key;
      }
   }

   /**
    * Resets the case and mode for the new field without showing the mode message. lastKey and
    * cycleIndex are kept; resetTiming is what forces a fresh cycle.
    */
   public static void setTarget(FormItem input) {
      target = input;
      mode = 0;
      typed = false;
      uppercase = false;
      keyTimer.reset();
   }

   /**
    * A zero timestamp makes the next press fail the 500 ms test, so even a repeat of the same key
    * starts a new character.
    */
   public static void resetTiming() {
      lastPressTime = 0L;
      keyTimer.reset();
   }

   /**
    * Shows each mode's label for 1000 ms. Any value outside 0–3 changes nothing.
    */
   private static void setMode(int newMode) {
      switch (newMode) {
         case 0:
            uppercase = false;
            mode = 0;
            ScreenManager.showMessage("abc", 1000);
            return;
         case 1:
            uppercase = true;
            mode = 1;
            ScreenManager.showMessage("Abc", 1000);
            return;
         case 2:
            uppercase = true;
            mode = 2;
            ScreenManager.showMessage("ABC", 1000);
            return;
         case 3:
            uppercase = false;
            mode = 3;
            ScreenManager.showMessage("123", 1000);
         default:
      }
   }

}
