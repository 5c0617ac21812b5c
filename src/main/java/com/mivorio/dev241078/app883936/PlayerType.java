package com.mivorio.dev241078.app883936;

/** How the player gets its audio. Streaming is the only kind the app has. */
public enum PlayerType {
    STREAM
}
