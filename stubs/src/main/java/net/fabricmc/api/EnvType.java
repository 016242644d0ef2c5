// Stand-in for Fabric Loader's environment type (OPKONTOR test host; not the real loader).
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
