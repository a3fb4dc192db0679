/* Stand-in for the ilink network library libilink_network.so: loads, defines nothing (see stubs/com/tencent/mars). */
