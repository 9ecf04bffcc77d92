/*
 * Game rows keep the dbname and GameSystem.findById looks it up, so renaming one strands stored
 * games; GENESIS is stored as "md".
 */
package com.pelreno.lemuroid.lib.library

/**
 * The systems the app knows; dbname is the id stored with each game and used by the config.
 */
enum class SystemID(val dbname: String) {
    MAME2003PLUS("mame2003plus"),
    GB("gb"),
    GG("gg"),
    GENESIS("md"),
    GBA("gba"),
    GBC("gbc"),
    N64("n64"),
    NDS("nds"),
    NES("nes"),
    PSP("psp"),
    PSX("psx"),
    SMS("sms"),
    SNES("snes"),
    FBNEO("fbneo"),
    ATARI2600("atari2600")
}
