// Stand-in for Smart Particles' config.
package sp;

public final class SPConfig {
   public static final SPConfig instance = new SPConfig();
   public int particleLimit = 5000;
   public boolean smartCameraCulling;
}
