/* Stand-in for the Unity engine's native library libNativeLib.so: loads, defines nothing yet. */
