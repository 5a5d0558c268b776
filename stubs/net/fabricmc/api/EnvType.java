// Stand-in for the Fabric loader's game sides.
package net.fabricmc.api;

public enum EnvType {
   CLIENT
}
