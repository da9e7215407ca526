/* Stand-in for AllJoyn's native library liballjoyn_java.so, which the plug-in loads with
   System.loadLibrary("alljoyn_java"). It holds nothing: the Java stand-ins do the work. */
