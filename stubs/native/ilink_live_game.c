/* Stand-in for the ilink live library libilink_live_game.so: loads, defines nothing (see stubs/com/tencent/ilinklive). */
