/*
 * Connects the MIDlet lifecycle to a game engine. On first start, startApp creates the engine and
 * attaches it, and it holds that engine in a static field. Later starts only clear the engine's
 * paused flag. pauseApp and destroyApp act on GameEngine's static instance. destroyApp marks it as
 * destroying, stops it, and waits until it reports finished.
 */
package core;

import javax.microedition.midlet.MIDlet;

import unnamed.EngineFactory;
import unnamed.GameEngine;

public class Tinlet extends MIDlet {
   private static GameEngine engine;

   protected void startApp() {
      if (engine == null) {
         (engine = EngineFactory.createEngine()).attach(this);
      } else {
         engine.paused = false;
      }
   }

   protected void pauseApp() {
      final GameEngine instance = GameEngine.instance;
      if (instance != null) {
         instance.pause();
      }
   }

   protected void destroyApp(boolean unconditional) {
      final GameEngine instance = GameEngine.instance;
      if (instance != null) {
         instance.destroying = true;
         instance.stop();
         Thread.yield();
         // Polls every 20 ms with no timeout, so destroyApp blocks until the engine sets finished.
         while (true) {
            if (instance.finished) {
               break;
            }
            try {
               Thread.sleep(20L);
            } catch (Exception e) {
            }
         }
      }
      engine = null;
      Thread.yield();
   }
}
