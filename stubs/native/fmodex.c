/* Stand-in for FMOD's libfmodex.so: the game's Java side only loads it, so it is empty. */
