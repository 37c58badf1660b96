package com.soldetro.burakkingsarki;

/** How the player gets a remote track: streamed as it plays, or downloaded first. */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
