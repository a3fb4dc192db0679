/* Stand-in for the C++ runtime library libc++_shared.so that the live SDK loads first: loads, defines nothing. */
