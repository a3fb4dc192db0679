/* Stand-in for the live SDK's media library libowl.so: loads, defines nothing (the Java stand-ins in stubs/ do its work). */
